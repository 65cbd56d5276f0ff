/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Each step records a PlaylistStatus twice:
 * in the volatile field, and in private shared preferences. Because of the stored copy, the static
 * isLoading, isSaving and isExpanding checks can read the last status from any context. A
 * successful load or expand replaces the static current playlist, which later expand and save
 * requests work on, so a load or setCurrentPlaylist must come before them. A cancel intent is
 * caught in onStartCommand on the main thread before it is queued, so it can reach a load or
 * expand that is already running.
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

import com.brisarix.Playlist.PlaylistBuilder;
import com.brisarix.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An <code>IntentService</code> subclass for loading, expanding and saving
 * playlists on a background thread.
 * <p>
 * The actions it handles are named with the prefix returned by
 * {@link #getActionPrefix()}.
 * 
 * @see Playlist
 */
public class Radio234034_PlaylistManager extends IntentService
{
    private static final String packageName =
        "com.brisarix.Radio234034";
    private static final String name = "PlaylistManager";
    /**
     * Actions and broadcasts start with the package name plus "PlaylistManager."; extras use the
     * separate extraPrefix below.
     */
    private static final String actionPrefix = packageName + "." + name + ".";
    private static final String extraPrefix =
        "com.brisarix." + name + ".";
    /**
     * Name of the preferences file that holds the status under statusKey; setStatus writes it and
     * getStatus reads it.
     */
    private static final String prefsName = packageName + "." + name;
    private static final String statusKey = "STATUS";
    
    private static final String fileNameExtra =
        extraPrefix + "extra.FILENAME";
    /**
     * Long value in milliseconds. A value of 0 or less accepts a file of any age, and when the
     * extra is absent a load uses one day.
     */
    private static final String maxAgeMilliSecsExtra =
        extraPrefix + "extra.MAX_AGE_MILLISECS";
    /**
     * The four resource ids of string arrays read by an expand; each defaults to 0 when the intent
     * lacks it.
     */
    private static final String filesResId = extraPrefix +
        "extra.FILES_RES_ID";
    private static final String titlesResId = extraPrefix +
        "extra.TITLES_RES_ID";
    private static final String descriptionsResId = extraPrefix +
        "extra.DESCRIPTIONS_RES_ID";
    private static final String typesResId = extraPrefix +
        "extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the file name extra is not the empty string.
     */
    private static final String saveAfterExpandingExtra =
        extraPrefix + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries the playlist id in loaded and expanded broadcasts, and in error broadcasts when an
     * id is known.
     */
    private static final String expandedPlaylistIdExtra =
        extraPrefix + "extra.PLAYLIST_ID";
    /**
     * Status name sent in not-loaded and error broadcasts.
     */
    private static final String statusExtra =
        extraPrefix + "extra.STATUS";
    
    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers registered in this process
     * get them.
     */
    private static final String broadcastLoaded =
        actionPrefix + "broadcast.PLAYLIST_LOADED";
    private static final String broadcastNotLoaded =
        actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String broadcastExpanded =
        actionPrefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String broadcastSaved =
        actionPrefix + "broadcast.PLAYLIST_SAVED";
    private static final String broadcastError =
        actionPrefix + "broadcast.ERROR";
    
    /**
     * Null until onCreate. The broadcast code uses it without a check and relies on onCreate
     * having run.
     */
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Static, so it is shared by every instance and by callers of getCurrentPlaylist and
     * setCurrentPlaylist; it changes only through setCurrentPlaylist or a successful load or
     * expand.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * These are volatile because onStartCommand and onDestroy read or change them on the main
     * thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader = null;
    private volatile PlaylistBuilder expander = null;

    /**
     * Only a cancel intent sets this, and nothing clears it. From then on, every load in this
     * instance ends as CANCELLED_LOADING, and an expand skips building.
     */
    private volatile boolean cancelled = false;
    
    /**
     * Creates an intent that loads the playlist stored in the given file,
     * whatever its age.
     * 
     * @param context
     * @param fileName
     * @return the created {@link Intent}
     */
    static Intent createLoadIntent(final Context context,
            final String fileName)
    {
        // Explicit intent aimed at this class; the max age of 0 turns off the staleness check in
        // loadPlaylist.
        final Intent intent = new Intent(actionLoad, null, context,
                Radio234034_PlaylistManager.class);
        intent.putExtra(fileNameExtra, fileName);
        intent.putExtra(maxAgeMilliSecsExtra, 0L);
        return intent;
    }
    
    /**
     * Stores the new loader in the field so that cancel and onDestroy can reach it. It returns a
     * playlist only when the load is neither cancelled nor failed and the age check passes;
     * otherwise it returns null. On that path the status is STALE, NOT_FOUND or ERROR_LOADING, or
     * is left as the caller set it when the loader cancels or fails without an exception.
     */
    private Playlist loadPlaylist(final String fileName,
            final long maxAgeMilliSecs)
    {
        Playlist newPlaylist = null;
        loader = new PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so the time the load itself takes does not add
                // to the file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    final long loaderLastModified = loader.timestamp;
                    final long age = now - loaderLastModified;
                    // Example: with a max age of one day (86,400,000 ms), a timestamp 90,000,000
                    // ms before now gives an age above the limit, so the status is STALE and no
                    // playlist is returned. A timestamp in the future gives a negative age and is
                    // also stale.
                    if (maxAgeMilliSecs > 0 && (age < 0 ||
                            age > maxAgeMilliSecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        newPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before the caller stores it as
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }
    
    /**
     * Gets the action prefix for this class.
     * 
     * @return the action prefix.
     */
    public static String getActionPrefix() { return actionPrefix; }
    
    /**
     * Actions handled in onHandleIntent; the cancel action is also intercepted in onStartCommand.
     */
    private static final String actionLoad = actionPrefix + "action.LOAD";
    private static final String actionExpand = actionPrefix + "action.EXPAND";
    private static final String actionCancel = actionPrefix + "action.CANCEL";
    private static final String actionSave = actionPrefix + "action.SAVE";
    
    /**
     * Lets other code supply the playlist that later expand and save requests use.
     */
    static void setCurrentPlaylist(final Playlist newCurrentPlaylist)
    {
        currentPlaylist = newCurrentPlaylist;
    }
    
    /**
     * Needs a non-null playlist and a non-empty file name. Bad arguments and an IOException both
     * end as ERROR_SAVING, with an error broadcast that carries the file name. Success ends as
     * SAVED, with a saved broadcast. The loader field is replaced by one that wraps the playlist,
     * and onDestroy does not cancel it while the status is SAVING.
     */
    private void savePlaylist(final Playlist playlist,
            final String fileName)
    {
        boolean saved = false;
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(broadcastSaved);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(fileNameExtra, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    saved = true;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void setStatus(final PlaylistStatus newStatus)
    {
        // The field is set first, so a broadcastError right after this call reports the new
        // status.
        status = newStatus;
        final SharedPreferences sp = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (sp != null)
        {
            final SharedPreferences.Editor spe = sp.edit();
            if (spe != null)
            {
                spe.putString(statusKey, newStatus.name());
                // commit writes synchronously, so getStatus on another thread sees the new status
                // before the next step runs.
                spe.commit();
            }
        }
    }
    
    private void broadcastError(final String fileName,
            final String playlistId)
    {
        // The status extra is taken from the field, so callers set the status first. The file name
        // and id are added only when they are non-null.
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(broadcastError);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(statusExtra, status.name());
        if (fileName != null)
        {
            broadcastIntent.putExtra(fileNameExtra, fileName);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(expandedPlaylistIdExtra, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Checks whether a complete playlist is being expanded from a
     * quasi-playlist.
     * 
     * @param context a context.
     * @return <code>true</code> if the stored status of the
     * {@link Radio234034_PlaylistManager} is
     * {@link PlaylistStatus#EXPANDING Expanding}.
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Gets the current {@link Playlist} object.
     * 
     * @return the current {@link Playlist} object, or <code>null</code> if
     * one is not available.
     * @see Playlist
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    
    /**
     * Checks whether a playlist is being loaded.
     * <p>
     * <i>Note that if a playlist is being expanded, this is also true for
     * that operation.</i>
     * 
     * @param context a context.
     * @return <code>true</code> if the stored status of the
     * {@link Radio234034_PlaylistManager} is
     * {@link PlaylistStatus#LOADING Loading} or
     * {@link PlaylistStatus#EXPANDING Expanding}.
     */
    static boolean isLoading(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status ==
            PlaylistStatus.EXPANDING);
    }
    
    /**
     * Checks whether a playlist is being saved.
     * <p>
     * <i>Note that if a playlist is being expanded, this is also true for
     * that operation.</i>
     * 
     * @param context a context.
     * @return <code>true</code> if the stored status of the
     * {@link Radio234034_PlaylistManager} is
     * {@link PlaylistStatus#SAVING Saving} or
     * {@link PlaylistStatus#EXPANDING Expanding}.
     */
    static boolean isSaving(final ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status ==
            PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns UNKNOWN when no status has been stored. Mode 0 is Context.MODE_PRIVATE, the same as
     * in setStatus. Enum.valueOf throws IllegalArgumentException when the stored string is not a
     * constant name.
     */
    private static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences(
                prefsName, 0);
        if (sp != null && sp.contains(statusKey))
        {
            status = Enum.valueOf(PlaylistStatus.class, sp.getString(
                    statusKey, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Constructs a <code>Radio234034_PlaylistManager</code> instance with the
     * name "Radio234034_PlaylistManager".
     * 
     * @see IntentService#IntentService(String)
     */
    public Radio234034_PlaylistManager() { super("Radio234034_PlaylistManager"); }

    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Created here and used by every broadcast sent from onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // A running save is left to finish. A pending or running load is marked cancelled
        // directly, and an expander is told to cancel.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (actionLoad.equals(action))
            {
                // LOADING is stored before the arguments are checked, so isLoading is already true
                // while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(fileNameExtra);
                // When the extra is absent, the max age is one day; createLoadIntent always sends
                // 0.
                final long maxAgeMilliSecs = intent.getLongExtra(
                    maxAgeMilliSecsExtra, DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else
                {
                    final Playlist newPlaylist = loadPlaylist(fileName,
                            maxAgeMilliSecs);
                    // The result is delivered only if no cancel has arrived and neither worker
                    // reports cancelled. Otherwise CANCELLED_LOADING replaces whatever status
                    // loadPlaylist set.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled()))
                    {
                        if (newPlaylist != null)
                        {
                            if (newPlaylist != null)
                            {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(broadcastLoaded);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced only on a successful load.
                                currentPlaylist = newPlaylist;
                                broadcastIntent.putExtra(fileNameExtra,
                                        fileName);
                                broadcastIntent.putExtra(expandedPlaylistIdExtra,
                                        newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            // This broadcast carries the status left by loadPlaylist, for example
                            // STALE or NOT_FOUND.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(broadcastNotLoaded);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(statusExtra,
                                    status.name());
                            broadcastIntent.putExtra(fileNameExtra, fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
            }
            else if (actionExpand.equals(action))
            {
                Playlist newPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the static field, so a concurrent setCurrentPlaylist does
                // not change the playlist mid-expand.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null)
                {
                    final String playlistId = playlistToExpand.id;

                    // Resources.getStringArray throws Resources.NotFoundException for an id with
                    // no array, so the intent must carry all four ids.
                    final int filesId = intent.getIntExtra(filesResId, 0);
                    final int titlesId = intent.getIntExtra(titlesResId, 0);
                    final int descriptionsId = intent.getIntExtra(descriptionsResId, 0);
                    final int typesId = intent.getIntExtra(typesResId, 0);
                    final String fileName = intent.getStringExtra(fileNameExtra);
                    // A null file name passes this test. When the flag is set, savePlaylist then
                    // rejects the null name and the status ends as ERROR_SAVING.
                    final boolean save = !"".equals(fileName) && intent.getBooleanExtra(saveAfterExpandingExtra, false);
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    }
                    else if (playlistToExpand != null)
                    {
                        final Resources res = getResources();
                        if (res != null)
                        {
                            // The builder gets the old id and title, and below the author,
                            // description, category and image. The expanded playlist keeps that
                            // identity, with tracks taken from the four resource arrays.
                            expander = new PlaylistBuilder(playlistToExpand.id,
                                    playlistToExpand.title);
                            if (expander != null)
                            {
                                final String[] files = res.getStringArray(filesId);
                                final String[] titles = res.getStringArray(titlesId);
                                final String[] descriptions = res.getStringArray(descriptionsId);
                                final String[] types = res.getStringArray(typesId);
                                expander.author = playlistToExpand.author;
                                expander.description = playlistToExpand.description;
                                expander.category = playlistToExpand.category;
                                expander.image = playlistToExpand.image;

                                newPlaylist = expander.addTracks(files, titles,
                                        descriptions, types).build();
                            }
                        }
                    }

                    // Checks cancellation before the result, so a cancel during the build wins.
                    // The expander field can also be left over from an earlier expand.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null)
                    {
                        // EXPANDED is set first. If a save follows, its SAVED or ERROR_SAVING
                        // status replaces EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(broadcastExpanded);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before the broadcast, so
                            // receivers that call getCurrentPlaylist get the new one.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(expandedPlaylistIdExtra,
                                    newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (save)
                        {
                            savePlaylist(newPlaylist, fileName);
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
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // has neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (actionSave.equals(action))
            {
                // When currentPlaylist is null or the file name is missing, savePlaylist turns
                // this into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(
                    fileNameExtra);
                savePlaylist(currentPlaylist, fileName);
            }
            else if (actionCancel.equals(action))
            {
                // Don't do anything (it's just used to cancel an ongoing operation).
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expand already running on the worker. stopSelf leads to onDestroy, which cancels again.
        if (intent != null && actionCancel.equals(intent.getAction()))
        {
            cancelled = true;

            if (loader != null) { loader.state = PlaylistLoader.LoaderState.CANCELLED; }
            if (expander != null) { expander.cancel(); }
            stopSelf();
        }
        // The cancel intent is still queued here, and onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
