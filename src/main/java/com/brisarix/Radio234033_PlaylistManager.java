/*
 * Loads, expands and saves one shared playlist in the background, driven by LOAD, EXPAND, SAVE and
 * CANCEL intents that IntentService queues and hands to onHandleIntent one at a time on a worker
 * thread. Each step records a PlaylistStatus in private SharedPreferences, so the static
 * isLoading, isSaving and isExpanding queries can read it from any context. Results go out as
 * local broadcasts carrying the file name, playlist id or status name. The loaded or expanded
 * playlist is kept in a static field that later EXPAND and SAVE intents work on. CANCEL is caught
 * in onStartCommand on the main thread and flags the loader and expander that the worker thread is
 * running.
 */
package com.brisarix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio234033_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives each service instance. A successful LOAD or EXPAND replaces it, EXPAND
   * and SAVE read it, and setCurrentPlaylist lets other code replace it.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Written by onStartCommand on the main thread and read on the worker thread; volatile makes the
   * write visible there.
   */
  private volatile boolean cancelled;
  /**
   * Kept in fields rather than locals so onStartCommand and onDestroy can reach the loader or
   * builder the worker thread is using.
   */
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * In-memory copy of the persisted status; broadcasts read their STATUS extra from it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Radio234033_PlaylistManager()
  {
    super("Radio234033_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the age check in loadPlaylist, so a saved playlist of any age is
   * accepted. Without the extra, onHandleIntent would fall back to one day.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.brisarix.Radio234033.PlaylistManager.action.LOAD", null, context, Radio234033_PlaylistManager.class);
    intent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.brisarix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns the loaded playlist, or null after setting STALE, NOT_FOUND or ERROR_LOADING. If the
   * loader reports cancelled or failed, status stays LOADING and null is returned.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist newPlaylist = null;
    if (this.loader != null)
    {
      try
      {
        // The time is taken before loading, so the age is measured from when the load began.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          long age = now - this.loader.timestamp;
          // A positive max age rejects playlists saved too long ago or with a future time stamp.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            newPlaylist = null;
          }
          else
          {
            newPlaylist = this.loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(newPlaylist);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
        newPlaylist = null;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        newPlaylist = null;
      }
    }
    return newPlaylist;
  }
  
  public static String getActionPrefix()
  {
    return "com.brisarix.Radio234033.PlaylistManager.";
  }
  
  /**
   * EXPANDING counts for both isLoading and isSaving, so a caller checking either one sees an
   * expand as busy.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Null playlist, null name and empty name all skip the save and fall through to ERROR_SAVING
   * with an error broadcast. Only an IOException from save also reaches that point.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brisarix.Radio234033.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(broadcastIntent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * commit writes synchronously, so a static status query made after this returns already sees the
   * new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences sharedPreferences = getSharedPreferences("com.brisarix.Radio234033.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * When the key is missing, or the preferences are unavailable, the result is UNKNOWN. Otherwise
   * the stored enum name is turned back into a constant with valueOf.
   */
  private static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = context.getSharedPreferences("com.brisarix.Radio234033.PlaylistManager", Context.MODE_PRIVATE);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * Either id may be null, and a null one is simply left out, so receivers must handle a missing
   * FILENAME or PLAYLIST_ID extra.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.brisarix.Radio234033.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    broadcastIntent.putExtra("com.brisarix.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      broadcastIntent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra("com.brisarix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast in this class uses this manager. onCreate runs before any intent is handled,
    // so it is set in time.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  public void onDestroy()
  {
    // A loader that is saving is left to finish so the file is written in full. A load still
    // running or pending is marked cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * Runs on the worker thread, so a long load or expand here does not block the main thread.
   * Intents with other actions, or a null intent, do nothing.
   */
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.brisarix.Radio234033.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.brisarix.PlaylistManager.extra.FILENAME");
        // When the extra is absent, the default is one day, so playlists older than that load as
        // STALE.
        long maxAgeMillis = intent.getLongExtra("com.brisarix.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
        else
        {
          Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillis);
          // Cancellation is checked after the load returns, because CANCEL can arrive while it
          // runs. A cancel outranks any playlist that was loaded.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else if (newPlaylist != null)
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.brisarix.Radio234033.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            // The shared playlist is replaced before sending, so receivers calling
            // getCurrentPlaylist get the one named by PLAYLIST_ID.
            currentPlaylist = newPlaylist;
            broadcastIntent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", fileName);
            broadcastIntent.putExtra("com.brisarix.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
            this.broadcastManager.sendBroadcast(broadcastIntent);
          }
          else
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.brisarix.Radio234033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            broadcastIntent.putExtra("com.brisarix.PlaylistManager.extra.STATUS", this.status.name());
            broadcastIntent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      }
      else if ("com.brisarix.Radio234033.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Read once into a local, so a concurrent setCurrentPlaylist cannot switch playlists
        // partway through the expand.
        Playlist playlistToExpand = currentPlaylist;
        if (playlistToExpand != null)
        {
          String playlistId = playlistToExpand.id;
          int filesResId = intent.getIntExtra("com.brisarix.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.brisarix.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.brisarix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int typesResId = intent.getIntExtra("com.brisarix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.brisarix.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = false;
          // A null file name passes this check. savePlaylist then rejects it and reports
          // ERROR_SAVING after the expand has succeeded.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.brisarix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist expandedPlaylist;
          // Only the flag is checked here. An expander cancelled during build is caught by the
          // check after this block.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
            expandedPlaylist = null;
          }
          else
          {
            Resources res = getResources();
            if (res == null)
            {
              expandedPlaylist = null;
            }
            else
            {
              this.expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
              if (this.expander == null)
              {
                expandedPlaylist = null;
              }
              else
              {
                // The four arrays come from resource ids given in the intent. The builder keeps
                // the original id, title, description, category, author and image, and adds these
                // tracks to them.
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] types = res.getStringArray(typesResId);
                Playlist.PlaylistBuilder builder = this.expander;
                builder.description = playlistToExpand.description;
                builder.category = playlistToExpand.category;
                builder.author = playlistToExpand.author;
                builder.image = playlistToExpand.image;
                expandedPlaylist = builder.addTracks(files, titles, descriptions, types).build();
              }
            }
          }
          // Checked first, so a cancel wins even if build returned a playlist.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // The audio service is told about the expanded playlist before it becomes the shared
            // playlist and before the broadcast goes out.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.brisarix.Radio234033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra("com.brisarix.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(broadcastIntent);
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, fileName);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.brisarix.Radio234033.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // The name may be null or empty; savePlaylist handles that by reporting ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.brisarix.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.brisarix.Radio234033.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancellation is handled in onStartCommand.
        ;
      }
    }
  }
  
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so CANCEL can take
    // effect while an earlier intent is still being handled. stopSelf then stops the service once
    // that intent returns.
    if ((intent != null) && ("com.brisarix.Radio234033.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
