/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome to the app by local broadcast. A load reads a saved playlist and can reject it as
 * stale by age. An expand rebuilds the current playlist with tracks taken from string-array
 * resources and can then save it. A save writes the current playlist to a file. The state these
 * steps share is a static current playlist and a status value that is mirrored into shared
 * preferences, where other components read it through the static query methods. A cancel intent is
 * caught on the main thread so that it can interrupt whichever request is running.
 */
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

public class Radio234039_PlaylistManager extends IntentService {
    /**
     * Prefix for the action and broadcast names; extras use the separate EXTRA prefix below.
     */
    static final String ACTION = "com.brisarix.Radio234039.PlaylistManager.";

    public static final String ACTION_EXPAND     = Radio234039_PlaylistManager.ACTION + "action.EXPAND";
    public static final String ACTION_LOAD       = Radio234039_PlaylistManager.ACTION + "action.LOAD";
    public static final String ACTION_SAVE       = Radio234039_PlaylistManager.ACTION + "action.SAVE";
    public static final String ACTION_CANCEL     = Radio234039_PlaylistManager.ACTION + "action.CANCEL";

    public static final String BROADCAST_LOADED      = Radio234039_PlaylistManager.ACTION + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED  = Radio234039_PlaylistManager.ACTION + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED    = Radio234039_PlaylistManager.ACTION + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED       = Radio234039_PlaylistManager.ACTION + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR       = Radio234039_PlaylistManager.ACTION + "broadcast.ERROR";

    public static final String EXTRA = "com.brisarix.PlaylistManager.extra";
    public static final String EXTRA_MAX_AGE = Radio234039_PlaylistManager.EXTRA + ".MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = Radio234039_PlaylistManager.EXTRA + ".FILENAME";
    public static final String EXTRA_FILES_RES_ID = Radio234039_PlaylistManager.EXTRA + ".FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = Radio234039_PlaylistManager.EXTRA + ".TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = Radio234039_PlaylistManager.EXTRA + ".DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = Radio234039_PlaylistManager.EXTRA + ".TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = Radio234039_PlaylistManager.EXTRA + ".PLAYLIST_ID";
    public static final String EXTRA_STATUS = Radio234039_PlaylistManager.EXTRA + ".STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = Radio234039_PlaylistManager.EXTRA + ".SAVE_AFTER_EXPANDING";

    /**
     * Default maximum age for a load intent that carries no EXTRA_MAX_AGE extra.
     */
    private static final long MILLISECONDS_PER_DAY = 86400000;   // = 24 * 60 * 60 * 1000;
    
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, so it must be
     * volatile for the worker to see a cancel.
     */
    private volatile boolean cancelled;
    /**
     * Last status set by this instance; broadcastError and the not-loaded broadcast send its name,
     * so each path sets the status before it broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    /**
     * Held in fields rather than locals so that onStartCommand and onDestroy can cancel the work
     * the worker thread is doing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so it is shared by every instance of the service; expand and save both work on
     * whatever a load, an expand or setCurrentPlaylist left here.
     */
    private static Playlist currentPlaylist;

    public Radio234039_PlaylistManager() {
        super("Radio234039_PlaylistManager");
    }

    //**************************************************************************

    static Intent createLoadIntent(Context context, String filename) {
        // Max age 0 turns off the staleness check in loadPlaylist, so a playlist of any age is
        // accepted.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio234039_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when loading was cancelled, failed, found a stale
     * playlist or threw; each null case except cancel and fail also sets the status that explains
     * it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age measures the saved timestamp
                // against the moment the request started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    // Status is left unchanged here, so a failed load still reads LOADING;
                    // onHandleIntent checks for a cancel separately.
                    return playlist;
                }
                long ageMillis = now - loader.timestamp; // msecs
                // Stale?
                if (maxAge > 0) {
                    // With maxAge 86400000 and a timestamp 90000000 ms before now, the age is over
                    // the limit and the playlist is stale. A negative age means a timestamp later
                    // than now, and that is also treated as stale.
                    if ((ageMillis < 0) || (ageMillis > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent broadcasts it or
                // stores it as current.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    //**************************************************************************

    public static String getActionPrefix() {
        return Radio234039_PlaylistManager.ACTION;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no playlist, fails before a loader is made, so nothing is
        // written and only the error broadcast goes out.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader is built around the given playlist so that its save method writes that
        // playlist.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(Radio234039_PlaylistManager.BROADCAST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The saved broadcast carries the filename so receivers can tell which file was
                // written.
                broadcast.putExtra(Radio234039_PlaylistManager.EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    // Keeps the status in shared preferences so other components can query it
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so a component calling readStatus right after sees the new
        // status at once.
        SharedPreferences prefs = getSharedPreferences("com.brisarix.Radio234039.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Either identifier may be null and is then left out of the broadcast; the status extra is
     * always present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(Radio234039_PlaylistManager.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Radio234039_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(Radio234039_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(Radio234039_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio234039_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Radio234039_PlaylistManager.readStatus(context);
        // An expand counts as loading, and as saving in isSaving, since it can end with a save.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = Radio234039_PlaylistManager.readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Yields UNKNOWN when no status has been stored yet. Enum valueOf throws
     * IllegalArgumentException for a string that is not a constant name.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.brisarix.Radio234039.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    //**************************************************************************

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because every broadcast helper uses it and onCreate runs before any intent
        // is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);        
    }

    /**
     * Runs when the service stops, for instance after a cancel calls stopSelf.
     */
    @Override
    public void onDestroy() {
        // Stop a running load or expansion, but let a save finish
        if (status != PlaylistStatus.SAVING) {
            // A loader that is running or pending is only marked cancelled when no save is in
            // progress, so a save that has begun can finish writing.
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the checks below so isLoading is true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, MILLISECONDS_PER_DAY);
                
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after loading so that a cancel sent while loading replaces any result
                // with a CANCELLED_LOADING error broadcast.
                if (cancelled ||
                        ((loader != null) && (loader.isCancelled())) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    // Set as current playlist and broadcast that the playlist was loaded
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(Radio234039_PlaylistManager.BROADCAST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast is sent, so receivers
                        // calling getCurrentPlaylist get the new one.
                        currentPlaylist = playlist;
                        broadcast.putExtra(Radio234039_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcast.putExtra(Radio234039_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    // Broadcast that the playlist was not loaded
                    Intent broadcast = new Intent();
                    broadcast.setAction(Radio234039_PlaylistManager.BROADCAST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded, for example STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(Radio234039_PlaylistManager.EXTRA_STATUS, status.name());
                    broadcast.putExtra(Radio234039_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String playlistId = null;
                // Read once into a local so the whole expand works on one playlist.
                Playlist currPlaylist = Radio234039_PlaylistManager.currentPlaylist;
                if (currPlaylist != null) {
                    playlistId = currPlaylist.id;
                    // Each resource id defaults to 0 when the extra is missing and is passed to
                    // getStringArray, so the caller supplies all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Should the expanded playlist be saved afterwards?
                    boolean saveAfterExpanding = false;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test, because "".equals(null) is false; a
                    // save is then requested and savePlaylist rejects it as ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                Radio234039_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    }

                    // Return now if cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (currPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder is stored in the expander field before building so a
                            // cancel arriving meanwhile can reach it.
                            expander = new Playlist.PlaylistBuilder(
                                    currPlaylist.id,
                                    currPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the current playlist so only the track
                                // list changes in the expanded playlist.
                                expander.description = currPlaylist.description;
                                expander.category = currPlaylist.category;
                                expander.author = currPlaylist.author;
                                expander.image = currPlaylist.image;

                                // Build the expanded playlist
                                Playlist.PlaylistBuilder builder = expander.addTracks(
                                        files, titles, descriptions, trackTypes);
                                playlist = builder.build();
                            }
                        }
                    }
                    // A cancel during building wins over the result, which is then dropped.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the broadcast, and then the expanded
                        // playlist replaces the current one.
                        AudioService.onPlaylistExpanded(playlist);

                        // Broadcast that the playlist was expanded
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(Radio234039_PlaylistManager.BROADCAST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(Radio234039_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }

                        // Save the playlist?
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                        // The return skips the error path below, which is reached only when there
                        // is no current playlist or building gave no playlist.
                        return;
                    }
                }

                // If still here, something has gone wrong
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this intent is reached; savePlaylist
                // reports an error if there is none.
                Playlist playlist = Radio234039_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued for the worker, so a
     * cancel takes effect while another request is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // The flag is set before the loader and expander are cancelled, and it is never
                // cleared in this instance, so later expands on the same instance also stop early.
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
        // The cancel intent is still queued here, and onHandleIntent ignores it when it is
        // reached.
        return super.onStartCommand(intent, flags, startId);
    }
}
