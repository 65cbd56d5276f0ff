package com.brisarix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} to handle {@link Playlist}-related actions.
 * <p>
 * Intent actions are defined as static constants with ACTION_ prefixes,
 * while extras are defined with EXTRA_ prefixes.
 */
public class Radio234030_PlaylistManager extends IntentService {
    /**
     * Manager action to cancel a load, expand, or save request in progress.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    
    /**
     * Manager action to expand the loaded playlist with the string-arrays given in the
     * resource ID extras.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    
    /**
     * Manager action to load a {@link Playlist}.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    
    /**
     * Manager action to save a {@link Playlist} to a file.
     */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    
    /**
     * Manager broadcast action to indicate that a request has failed or was cancelled.
     */
    protected static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    
    /**
     * Manager broadcast action to indicate a {@link Playlist} has been successfully expanded.
     */
    protected static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    
    /**
     * Manager broadcast action to indicate a {@link Playlist} has been successfully loaded.
     */
    protected static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    
    /**
     * Manager broadcast action to indicate a {@link Playlist} could not be loaded.
     */
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * Manager broadcast action to indicate a {@link Playlist} has been successfully saved.
     */
    protected static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    
    /**
     * Name of the {@link SharedPreferences} where the manager status is kept.
     */
    protected static final String CONFIG_PREFS = "com.brisarix.Radio234030.PlaylistManager";
    
    /**
     * Manager "extra" Bundle key for the name of the file from which a
     * playlist should be loaded or to which it should be saved.
     */
    protected static final String EXTRA_FILENAME = "com.brisarix.PlaylistManager.extra.FILENAME";
    
    /**
     * Manager "extra" Bundle key for a resource ID pointing to the string-array of files
     * used when expanding a playlist.
     */
    private static final String EXTRA_FILES_RES_ID = "com.brisarix.PlaylistManager.extra.FILES_RES_ID";
    
    /**
     * Manager "extra" Bundle key for a resource ID pointing to the string-array of
     * descriptions used when expanding a playlist.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brisarix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    /**
     * Manager "extra" Bundle key for the maximum desired "age" of a Playlist in
     * milliseconds. An older playlist is not used.
     */
    protected static final String EXTRA_MAX_AGE_MS = "com.brisarix.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Manager "extra" Bundle key for the String ID of the current playlist.
     */
    protected static final String EXTRA_PLAYLIST_ID = "com.brisarix.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Manager "extra" Bundle key for the runtime status of the manager.
     */
    protected static final String EXTRA_STATUS = "com.brisarix.PlaylistManager.extra.STATUS";
    
    /**
     * Manager "extra" Bundle key for a resource ID pointing to the string-array of titles
     * used when expanding a playlist.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.brisarix.PlaylistManager.extra.TITLES_RES_ID";
    
    /**
     * Manager "extra" Bundle key for a resource ID pointing to the string-array of
     * track-types used when expanding a playlist.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brisarix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Manager "extra" Bundle key to indicate whether the manager should save its
     * Playlist after it has successfully expanded it.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brisarix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Default maximum age (in milliseconds) of a loaded {@link Playlist}.
     *
     * <p>Default is 24 hours (60 * 60 * 24 * 1000 = 86400000 ms).</p>
     */
    protected static final long MAX_AGE_MS = 86400000;
    
    /**
     * The Playlist loaded or expanded in {@link #onHandleIntent(Intent)}.
     */
    private static Playlist loadedPlaylist = null;
    
    /**
     * Used to broadcast Intents to the rest of the application.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * True if the current request was explicitly cancelled
     * with {@link #ACTION_CANCEL}.
     */
    private volatile boolean cancelled = false;

    /**
     * {@link Playlist.PlaylistBuilder} used to build the expanded playlist.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * {@link Playlist.PlaylistLoader} used to load or save a playlist.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The manager's last known {@link PlaylistStatus}.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Constructor.
     */
    public Radio234030_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio234030_PlaylistManager");
    }
    
    /**
     * Helper method used by other classes with
     * {@link Context#startService(Intent)} to initiate a playlist load.
     *
     * @param     context Context of the Activity or Service
     * @param     filename Playlist filename
     * @see       #ACTION_LOAD
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio234030_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a load started this way
        // accepts a saved playlist of any age. An intent without this extra gets MAX_AGE_MS (24
        // hours) instead.
        intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return intent;
    }
    
    /**
     * Load a {@link Playlist} and handle any {@link IOException}s encountered
     * during the process.
     *
     * @param     filename name of a saved playlist
     * @param     maxAgeMillis maximum age in milliseconds of the Playlist; 0 or less for any age
     * @return    loaded playlist object (which may be null)
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            Playlist playlist = null;
            try {
                // The time is taken before the file is read, so the slow read itself does not add
                // to the playlist's age.
                long now = System.currentTimeMillis();
                
                loader.load(this, filename);
                // A cancelled or failed load returns null here without changing the status. The
                // caller decides how to report it.
                if (loader.isCancelled() || loader.isFailed()) {
                    return playlist;
                }
                // A negative age means the saved timestamp is later than now, and it is treated as
                // stale. Example: with maxAgeMillis 86400000 and an age of 90000000, the status
                // becomes STALE and null is returned.
                long age = now - loader.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about a playlist only when it passed the age check.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        }
        return null;
    }

    /**
     * @return The prefix of the manager's actions.
     */
    public static String getActionPrefix() {
        return "com.brisarix.Radio234030.PlaylistManager.";
    }
    
    /**
     * Sets the loaded playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    /**
     * Saves the {@link Playlist} to a file and broadcasts the result.
     *
     * @param     playlist {@link Playlist} to be saved
     * @param     filename name of the file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or null filename or a null playlist is reported as a save error without
        // touching the loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // The loader field is replaced so onDestroy can see it. The status is already SAVING,
            // so onDestroy leaves this loader running.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent newIntent = new Intent();
                newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                newIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(newIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * Stores the manager's current status, also in its {@link SharedPreferences}.
     *
     * @param     status {@link PlaylistStatus} representing the manager's current action
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is also kept in preferences so that the static getStatus can read it from
        // other components without a service instance.
        SharedPreferences sharedPrefs = getSharedPreferences(CONFIG_PREFS, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a status read right after this call sees the new
                // value.
                editor.commit();
            }
        }
    }
    
    /**
     * Broadcast a message indicating an Intent was received but failed.
     *
     * @param     filename if passed, the name of the file the request was about
     * @param     playlistId unique string identifier for a {@link Playlist} object
     */
    private void broadcastError(String filename, String playlistId) {
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling this method, so the broadcast carries the reason
        // for the failure.
        newIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            newIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(newIntent);
    }

    /**
     * @return True if the manager is expanding a {@link Playlist}.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * @return The {@link Playlist} the manager has loaded or expanded.
     */
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }
    
    /**
     * @return True if the manager is currently loading or expanding a {@link Playlist}.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts here and in isSaving, so while a playlist is expanding both methods
        // return true.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true : false;
    }
    
    /**
     * @return True if the manager is currently saving or expanding a {@link Playlist}.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true : false;
    }
    
    /**
     * @return The manager's last known {@link PlaylistStatus}.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(CONFIG_PREFS, MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            // valueOf throws if the stored text is not a PlaylistStatus constant. In this class
            // only setStatus writes the key, and it stores status.name().
            return PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        } else {
            return status;
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // These broadcasts stay inside the app process and reach only receivers registered with
        // the same LocalBroadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled, so a save in progress is left to finish. A
        // running expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Handles requests to load, expand, or save a playlist. Cancel requests are
     * handled in {@link #onStartCommand(Intent, int, int)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is stored before the extras are checked, so isLoading returns true while
                // the file is being read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, MAX_AGE_MS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // A load counts as cancelled if the service flag is set, the loader was
                    // cancelled, or the expander left from an earlier expand was cancelled.
                    if (cancelled == false && (loader == null || loader.isCancelled() == false)
                            && (expander == null || expander.isCancelled() == false)) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent newIntent = new Intent();
                                newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is set before the broadcast, so receivers that
                                // call getCurrentPlaylist get the new playlist. Being static, it
                                // outlives this service instance.
                                Radio234030_PlaylistManager.loadedPlaylist = playlist;
                                newIntent.putExtra(EXTRA_FILENAME, filename);
                                newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(newIntent);
                            }
                        } else {
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status explains why nothing was loaded, for example STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            newIntent.putExtra(EXTRA_STATUS, status.name());
                            newIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(newIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                // EXPANDING is stored first, so isLoading and isSaving both return true until a
                // final status replaces it.
                setStatus(PlaylistStatus.EXPANDING);

                // The loaded playlist from which the expanded one is built.
                Playlist playlist = Radio234030_PlaylistManager.loadedPlaylist;
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String outFilename = null;
                boolean saveAfterExpanding = false;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                } else {
                    playlistId = playlist.id;
                    // If an extra is absent, its ID stays 0, and getStringArray rejects 0 with
                    // Resources.NotFoundException.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    outFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only save if a non-empty filename was given.
                    saveAfterExpanding = !"".equals(outFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    if (cancelled == true) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);

                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder is kept in a field so that onStartCommand and onDestroy
                            // can cancel the request now running.
                            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                this.expander.author = playlist.author;
                                this.expander.category = playlist.category;
                                this.expander.description = playlist.description;
                                this.expander.image = playlist.image;

                                expanded = this.expander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a build cancelled partway
                    // through is reported as cancelled even if it returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before receivers are
                            // told about it.
                            Radio234030_PlaylistManager.loadedPlaylist = expanded;
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(newIntent);
                        }
                        if (saveAfterExpanding == true) {
                            // The save runs only after the EXPANDED broadcast, and it sends its
                            // own SAVED or ERROR broadcast afterwards.
                            savePlaylist(expanded, outFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // The loaded playlist is saved as it currently is. A null playlist or filename
                // ends in ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Radio234030_PlaylistManager.loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand(Intent, int, int).
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // This runs on the main thread while onHandleIntent runs on the worker thread,
                // which is why these fields are volatile. The flag is never cleared in this class,
                // so it stays set for the life of this service instance.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued. onHandleIntent receives it later and
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
