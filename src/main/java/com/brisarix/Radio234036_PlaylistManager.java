/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. The last loaded or expanded playlist sits in
 * a static field that static accessors and later requests share. Each step stores a PlaylistStatus
 * both in an instance field and in SharedPreferences, so the static isLoading, isSaving and
 * isExpanding queries read the persisted value rather than any instance. Cancel requests are
 * handled in onStartCommand on the main thread, which flags the running loader or builder so the
 * worker-thread code sees the cancellation when its step returns. onDestroy applies the same flags
 * to unfinished work, except a loader used while saving.
 */
package com.brisarix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Each request is handled on one worker thread in arrival order, so a load, an expand and a save
 * never overlap within one instance.
 */
public class Radio234036_PlaylistManager extends IntentService
{
    /**
     * Name of the SharedPreferences file that setStatus writes and getStatus reads.
     */
    public static final String PREFS_NAME = "com.brisarix.Radio234036.PlaylistManager";
    /**
     * Prefix shared by the action strings below; because it is a method, the static initializers
     * that follow can call it.
     */
    public static String getActionPrefix()
    {
        return "com.brisarix.Radio234036.PlaylistManager.";
    }

    // Actions invoked via an Intent
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    /**
     * Acted on in onStartCommand, before the intent is queued, so it can reach work that is
     * already running.
     */
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";


    // Persisted Settings
    public static final String STATUS_PREF = "STATUS";

    /**
     * The name passed to super is used for the IntentService worker thread.
     */
    public Radio234036_PlaylistManager() {
        super("Radio234036_PlaylistManager");
    }

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread; it
     * starts as UNKNOWN for each instance, whatever value is persisted.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives any one service instance and is visible to the static accessors while
     * the process lives.
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate; every broadcast path uses it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Set on the main thread and read on the worker thread; nothing in this class sets it back to
     * false, so it stays set for the life of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader, from either a load or a save, so the cancel paths can reach
     * it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the most recent expand builder for the same reason; it is kept after the expand
     * finishes.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a saved file is accepted however
     * old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio234036_PlaylistManager.class);
        intent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.brisarix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }  // Note: The constructor is called before onCreate(), so no broadcaster is available at that time

    /**
     * Runs on the main thread before super queues the intent, so a cancel takes effect even while
     * another intent is being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // The loader is cancelled by setting its state field directly, and the builder
                // through cancel().
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service even when other intents are
                // queued. The cancel intent is still passed to super below, and onHandleIntent
                // ignores it if it is reached.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * A loader is left alone while status is SAVING, so a save in progress is not marked
     * cancelled.
     */
    @Override
    public void onDestroy()
    {
        // Clean things up
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    /**
     * Dispatches on the action; every branch sets a status before doing its work and broadcasts a
     * result or an error.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.brisarix.PlaylistManager.extra.FILENAME");
                // Maximum age of the saved file; a value of 0 or less disables the age check
                final long maxAgeMillisecs = intent.getLongExtra("com.brisarix.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // A null filename sends an ERROR broadcast with no FILENAME extra, while an empty
                // one is included, because broadcastError adds only non-null names.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    // Try to load it
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // This is checked after the load returns because loadPlaylist also returns
                    // null on cancellation. An expander left over from an earlier expand in this
                    // instance also counts here.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (loadedPlaylist == null) {
                        // Broadcast
                        final Intent broadcastIntent = new Intent();
                        // STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader reported failure without
                        // throwing.
                        broadcastIntent
                                .setAction(
                                        "com.brisarix.Radio234036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent
                                .putExtra(
                                        "com.brisarix.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent
                                .putExtra(
                                        "com.brisarix.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                        return;
                    } else if (loadedPlaylist != null) {
                        // Set it and notify any listeners
                        currentPlaylist = loadedPlaylist;

                        // Broadcast
                        final Intent broadcastIntent = new Intent();
                        // By this point the status is FRESH and AudioService has already received
                        // the playlist.
                        broadcastIntent
                                .setAction(
                                        "com.brisarix.Radio234036.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent
                                .putExtra(
                                        "com.brisarix.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent
                                .putExtra(
                                        "com.brisarix.PlaylistManager.extra.PLAYLIST_ID",
                                        loadedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                        return;
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Get the currently-loaded playlist
                final Playlist currentPlaylist = getCurrentPlaylist();
                // Expanding needs a playlist in the static field, which an earlier load, expand or
                // setCurrentPlaylist provides.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {

                    // ID of the playlist being expanded
                    final String originalPlaylistId = currentPlaylist.id;
                    // Resource ids of the string arrays describing the tracks to add
                    final int filesResId = intent.getIntExtra(
                            "com.brisarix.PlaylistManager.extra.FILES_RES_ID", 0);
                    // A missing extra defaults to 0, which is not a valid resource id, so
                    // res.getStringArray would throw Resources.NotFoundException for it.
                    final int titlesResId = intent.getIntExtra(
                            "com.brisarix.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.brisarix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.brisarix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    // Save?
                    final String filename = intent.getStringExtra(
                            "com.brisarix.PlaylistManager.extra.FILENAME");
                    // Only an empty string is excluded here. With FILENAME absent and
                    // SAVE_AFTER_EXPANDING true, this is true, and savePlaylist later reports
                    // ERROR_SAVING after the EXPANDED broadcast.
                    final boolean saveNewPlaylist = !"".equals(filename)
                            && intent.getBooleanExtra(
                                    "com.brisarix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Expand the current playlist using the provided resource arrays
                    Playlist newPlaylist = null;
                    // check for cancellations:
                    if (cancelled) {
                        // Control continues to the checks below with newPlaylist still null.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Create a builder and expand it with
                            // trackfiles/titles/descriptions from the intent
                            this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (this.expander != null) {
                                // Each array comes from the resource id read from the intent.
                                final String[] newTrackFiles = res.getStringArray(filesResId);
                                final String[] newTrackTitles = res.getStringArray(titlesResId);
                                final String[] newTrackDescriptions = res.getStringArray(descriptionsResId);
                                final String[] newTrackTypes = res.getStringArray(trackTypesResId);
                                // Copy over the other attributes
                                this.expander.author = currentPlaylist.author;
                                this.expander.description = currentPlaylist.description;
                                this.expander.category = currentPlaylist.category;
                                this.expander.image = currentPlaylist.image;
                                // The builder keeps the original id and title and adds the new
                                // tracks to the result.
                                newPlaylist = this.expander.addTracks(newTrackFiles, newTrackTitles, newTrackDescriptions, newTrackTypes).build();
                            }
                        }
                    }

                    // Abort if cancelled
                    if (this.expander != null && this.expander.isCancelled()) {
                        // This check comes first, so a build cancelled by onStartCommand or
                        // onDestroy reports CANCELLED_EXPANDING even if build() returned a
                        // playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    } else if (newPlaylist == null) {
                        // Covers the early-cancel path above and a resources object that was null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    } else {
                        // The order is: status EXPANDED, AudioService notified, static field
                        // replaced, broadcast, then the optional save. The save changes the
                        // persisted status to SAVING and then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Hand the playlist that was expanded to the AudioService
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            // Set it and notify any listeners
                            setCurrentPlaylist(newPlaylist);
                            // Broadcast
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(
                                            "com.brisarix.Radio234036.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent
                                    .putExtra(
                                            "com.brisarix.PlaylistManager.extra.PLAYLIST_ID",
                                            newPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // savePlaylist sends its own PLAYLIST_SAVED or ERROR broadcast.
                        if (saveNewPlaylist) {
                            savePlaylist(newPlaylist, filename);
                        }
                        return;
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is in the static field; a null playlist or filename becomes
                // ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.brisarix.PlaylistManager.extra.FILENAME");
                final Playlist playlist = Radio234036_PlaylistManager.getCurrentPlaylist();
                savePlaylist(playlist, filename);
                return;

            } else if (ACTION_CANCEL.equals(action)) {
                // This is handled in onStartCommand()
            }
        }

        // If not handled above, do nothing
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the file is not
     * stale. Each outcome leaves its own status, and null is returned otherwise.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            Playlist loadedPlaylist = null;
            try {
                // The clock is read before the load, so the age is measured from when the request
                // started and not after a slow read.
                final long nowMillisSinceEpoch = System.currentTimeMillis();
                loader.load(this, filename);
                // Make sure it wasn't cancelled
                if (loader.isCancelled() || loader.isFailed()) {
                    // Do nothing if canceled
                } else {
                    // Check file age
                    final long ageMillisecs = nowMillisSinceEpoch - loader.timestamp;
                    // Example: maxAge is DAY_IN_MILLIS (86,400,000) and the timestamp is two days
                    // old, so age 172,800,000 > 86,400,000 gives STALE. A future timestamp makes
                    // the age negative and is also STALE.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        // AudioService gets the playlist here, before onHandleIntent stores it in
                        // the static field.
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }


            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return loadedPlaylist;
        } else {
            return null;
        }
    }

    /**
     * Replaces the loader field with one wrapping the playlist. The SAVING status set here keeps
     * onDestroy from cancelling it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Write the current playlist to a file
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                // On success it broadcasts and returns; an IOException falls through to the error
                // tail.
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast
                final Intent broadcastIntent = new Intent();
                broadcastIntent
                        .setAction(
                                "com.brisarix.Radio234036.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent
                        .addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent
                        .putExtra(
                                "com.brisarix.PlaylistManager.extra.FILENAME",
                                filename);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only after an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Static, so it works without a service instance and returns null until a load or expand
     * succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return Radio234036_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio234036_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Reads the persisted value, so it reflects the last setStatus of any instance, even one
     * already destroyed. valueOf throws IllegalArgumentException if the stored name is not a
     * PlaylistStatus constant.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null
                && settings.contains(STATUS_PREF)) {
            final String valStr = settings.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(valStr);
        }
        return status;
    }

    /**
     * commit() writes synchronously, so once this returns, the static status queries on other
     * threads see the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Save persistently
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString(STATUS_PREF, newStatus.name());
                settingsEditor.commit();
            }
        }
    }

    /**
     * STATUS tells receivers which step failed or was cancelled; FILENAME and PLAYLIST_ID are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent
                .setAction(
                        "com.brisarix.Radio234036.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent
                .putExtra(
                        "com.brisarix.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent
                    .putExtra(
                            "com.brisarix.PlaylistManager.extra.FILENAME",
                            filename);
        }
        if (playlistId != null) {
            broadcastIntent
                    .putExtra("com.brisarix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the persisted status, so it can be called from outside the service; EXPANDING counts
     * as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here too, so during an expand both isLoading and isSaving return true,
     * whether or not a save was requested.
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True only while the persisted status is exactly EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }


}
