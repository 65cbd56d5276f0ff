/*
 * Background IntentService that loads, expands and saves the shared current Playlist one request
 * at a time, reporting each outcome through in-process LocalBroadcastManager broadcasts. Each step
 * sets a PlaylistStatus that is also written to SharedPreferences, so the static isLoading,
 * isExpanding and isSaving queries can read it from any context. Loading reads a file and rejects
 * it when older than the requested maximum age; expanding rebuilds the current playlist with
 * tracks from four string-array resources and can then save it; saving writes the current
 * playlist. A CANCEL intent is caught in onStartCommand on the main thread and flags the live
 * loader or builder, which the worker thread checks once each step returns.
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

/**
 * onHandleIntent runs each request on the single worker thread, while onStartCommand and onDestroy
 * run on the main thread.
 */
public class Radio234045_PlaylistManager extends IntentService {
    private static final String ACTION_BASE = "com.brisarix.Radio234045.PlaylistManager.";
    /**
     * Broadcast actions extend ACTION_BASE, so getActionPrefix also prefixes every broadcast this
     * service sends.
     */
    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
    private static final String EXTRA_BASE = "com.brisarix.PlaylistManager.extra.";
    /**
     * Preferences file whose only key used here is STATUS.
     */
    private static final String PREFS_NAME = "com.brisarix.Radio234045.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    /**
     * Every broadcast carries CATEGORY_DEFAULT, and an intent's categories must all appear in a
     * filter, so a receiver's filter must list that category to match.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    public static final String EXTRA_FILES_RESOURCE_ID = EXTRA_BASE + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RESOURCE_ID = EXTRA_BASE + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TYPES_RESOURCE_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    /**
     * Read only by EXPAND, and only when the filename extra is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    /**
     * Read by LOAD; zero or less turns off the age check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";

    /**
     * Static, so the playlist outlives the service instance; SAVE and EXPAND both act on whatever
     * it holds when they run.
     */
    private static Playlist currentPlaylist;
    /**
     * These volatile fields are written on the worker thread and read or changed from
     * onStartCommand and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;
    /**
     * Only ever set to true, so after a CANCEL every later LOAD or EXPAND handled by this instance
     * reports cancellation; SAVE does not check it.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /* ------------------------------------------------------------------------
     * Builds an intent that makes this service load the given playlist file,
     * whatever its age.
    */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 overrides the one-day default that onHandleIntent applies when this extra
        // is absent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio234045_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /* ------------------------------------------------------------------------
     * Public access method
    */
    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /* ------------------------------------------------------------------------
     * Setter
    */
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the playlist that later SAVE and EXPAND requests act on.
        currentPlaylist = playlist;
    }

    /* ----------------------------------------------------------------------
     * Method to load a playlist from a file, unless it is older than the
     * given maximum age (a maximum age of zero or less accepts any age).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist result = null;
        // Held in the field so onStartCommand or onDestroy can mark it cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the file; age is the gap between this time and
                // loader.timestamp.
                long timeNow = System.currentTimeMillis();
                loader.load(Radio234045_PlaylistManager.this, filename);
                // A cancelled or failed load sets no status here, so it stays LOADING and null is
                // returned.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = timeNow - loader.timestamp;
                    // With the one-day default of 86,400,000 ms, a timestamp 2 hours old gives age
                    // 7,200,000 and is FRESH; one 30 hours old gives 108,000,000 and is STALE; a
                    // timestamp later than now gives a negative age, also STALE.
                    if ((maxAgeMilliseconds <= 0) || ((age >= 0) && (age <= maxAgeMilliseconds))) {
                        result = loader.getPlaylist(Radio234045_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, ahead of the loaded broadcast
                        // sent by onHandleIntent.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException because it is a
                // subclass; it maps to NOT_FOUND, other I/O failures to ERROR_LOADING, and both
                // return null.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /* ----------------------------------------------------------------------
     * Method to save a playlist to a file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips writing and reports ERROR_SAVING
        // through an error broadcast.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the given playlist for writing; onDestroy leaves it running while
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(Radio234045_PlaylistManager.this, filename);
                // SAVED is committed before the broadcast, so a receiver that calls isSaving
                // already sees false.
                setStatus(PlaylistStatus.SAVED);
                Intent saved = new Intent();
                saved.setAction(BROADCAST_PLAYLIST_SAVED);
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(saved);
            } catch (IOException e) {
                e.printStackTrace();
                // Status is set first because broadcastError sends the current status name.
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so getStatus from another context sees the new value once this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * With no STATUS entry stored the answer is UNKNOWN.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Filename and playlist ID extras are added only when non-null, so receivers must allow for
     * either being absent.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent failed = new Intent();
        failed.setAction(BROADCAST_ERROR);
        failed.addCategory(Intent.CATEGORY_DEFAULT);
        failed.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            failed.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            failed.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(failed);
    }

    public Radio234045_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super(Radio234045_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any request is handled, so every path in onHandleIntent can
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so the write can finish; otherwise a pending or
        // running load is marked CANCELLED.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // A pending or running builder is cancelled whatever the status.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // Also true while EXPANDING, since an expand can finish with a save.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any work, so isLoading answers true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A missing filename gives an error broadcast with ERROR_LOADING, and no filename
                // extra when it was null.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // Cancellation from any source, the flag, the loader or the builder, overrides
                // whatever loadPlaylist returned.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loaded = new Intent();
                        loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before sending, so a receiver calling
                        // getCurrentPlaylist gets this playlist.
                        currentPlaylist = playlist;
                        loaded.putExtra(EXTRA_FILENAME, filename);
                        loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loaded);
                    }
                } else {
                    // Null here means stale, not found, an I/O error or a failed load;
                    // EXTRA_STATUS tells which, e.g. STALE or NOT_FOUND, and a failed load still
                    // reports LOADING.
                    Intent notloaded = new Intent();
                    notloaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notloaded.addCategory(Intent.CATEGORY_DEFAULT);
                    notloaded.putExtra(EXTRA_STATUS, status.name());
                    notloaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notloaded);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds now; the intent carries only the
                // filename.
                setStatus(PlaylistStatus.SAVING);
                // Get the playlist filename from the intent
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                // Captured early so error broadcasts can still name the playlist being expanded.
                String playlistID = null;
                if (playlist != null) {
                    playlistID = playlist.id;
                    // Get the resource IDs for the playlist constructor from the intent
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    final int typesResID = intent.getIntExtra(EXTRA_TYPES_RESOURCE_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // Only an empty-string filename turns saving off here; a null one is left for
                    // savePlaylist to reject with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist newPlaylist = null;
                    // A cancel already received stops the expand before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the old ID and title and copies description,
                            // category, author and image before the tracks are added.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] types = resources.getStringArray(typesResID);
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.image = playlist.image;
                                newPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancel that reached the builder while it was building wins over any
                    // result.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }
                    if (newPlaylist != null) {
                        // EXPANDED is committed and AudioService told before the broadcast, and
                        // currentPlaylist is replaced just before sending.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent expanded = new Intent();
                            expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            expanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(expanded);
                        }
                        // Saving comes after the expanded broadcast, so the status moves on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // With no current playlist, the error carries neither filename nor ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel takes effect while the
        // worker is still busy instead of waiting in the queue.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf without a start ID stops the service even with requests still queued;
            // onDestroy then runs its own cancellation checks.
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent takes no action for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

}
