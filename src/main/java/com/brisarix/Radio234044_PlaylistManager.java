/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome as an in-app local broadcast. The current playlist is kept in a static field, so it
 * outlives any one service instance; EXPAND and SAVE both work on it, and a successful load or
 * expansion replaces it. Each status change is also written to private SharedPreferences, so the
 * static isLoading, isSaving and isExpanding checks can read it from any context. Cancel requests
 * skip the queue: onStartCommand sets flags on the main thread, and the worker checks them before
 * it publishes a result.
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

import static com.brisarix.PlaylistStatus.*;

/**
 * IntentService hands queued intents to onHandleIntent one at a time, so a load, an expansion and
 * a save never overlap within one service instance.
 */
public class Radio234044_PlaylistManager extends IntentService {
    private static final String TAG = "Radio234044_PlaylistManager";
    /**
     * Single preferences file holding only the last status name; the worker writes it and the
     * static query methods read it.
     */
    private static final String PREFERENCES_NAME = "com.brisarix.Radio234044.PlaylistManager";
    private static final String ACTION_PREFIX = "com.brisarix.Radio234044.PlaylistManager.";

    /**
     * LOAD, EXPAND and SAVE are done in onHandleIntent; CANCEL is acted on in onStartCommand
     * before it is queued.
     */
    private static final String ACTION_LOAD = "com.brisarix.Radio234044.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.brisarix.Radio234044.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.brisarix.Radio234044.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.brisarix.Radio234044.PlaylistManager.action.CANCEL";

    /**
     * Outcome actions sent through LocalBroadcastManager, so only receivers registered in this app
     * process get them.
     */
    private static final String ACTION_PLAYLIST_SAVED =
            "com.brisarix.Radio234044.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_BROADCAST_ERROR =
            "com.brisarix.Radio234044.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED =
            "com.brisarix.Radio234044.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.brisarix.Radio234044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.brisarix.Radio234044.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Keys for request parameters coming in and result data going out; FILENAME and PLAYLIST_ID
     * are used in both directions.
     */
    private static final String EXTRA_FILENAME = "com.brisarix.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.brisarix.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.brisarix.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.brisarix.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.brisarix.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brisarix.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.brisarix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.brisarix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.brisarix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String STATUS = "STATUS";

    /**
     * 86400000 ms is 24 hours, the age limit used only when a LOAD intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    // This flag by itself does not seem to guarantee the first thread
// will read the fresh value in case it was just written by another thread
// that is likely running on a different CPU. Adding the 'volatile'
// keyword ensures the change propagates as soon as the value is written.
    private volatile boolean cancelled;

    /**
     * Assigned on the worker thread but cancelled from onStartCommand and onDestroy on the main
     * thread; volatile lets those callers see the instance the worker is using right now.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last setStatus value, read when building broadcasts and by onDestroy.
     */
    private volatile PlaylistStatus status = UNKNOWN;

    /**
     * Static, so the playlist survives after the service stops itself once the queue is empty, and
     * the static getter and setter can reach it without a service instance.
     */
    private  static Playlist currentPlaylist;

    /**
     * Set in onCreate, which runs before any intent is delivered; every broadcast goes through it.
     */
    private LocalBroadcastManager broadcaster;

    public Radio234044_PlaylistManager() {
        super(TAG);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so loads requested this way
     * accept a saved playlist of any age.
     */
    static Intent createLoadIntent( Context context, final String fileName) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Radio234044_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * @param fileName The name of the playlist files.
     * @param maxAgeMillisecs A time in milliseconds; 0 or less accepts a saved playlist of any age.
     *
     * @return The Playlist or null if loading unsuccessful.
     */
    private Playlist loadPlaylist( final String fileName, long maxAgeMillisecs) {
        // The loader is stored in the field rather than a local so a cancel arriving mid-load can
        // reach it. If the loader ends cancelled or failed, no status is set here: it stays
        // LOADING and null is returned. FileNotFoundException is caught before IOException because
        // it is a subclass and maps to its own status.
        loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        if(loader != null) {
            try {
                // Time is taken before loading, so the age covers the file's timestamp up to the
                // start of the request, not its end.
                long timeNow = System.currentTimeMillis();

                loader.load(this, fileName);

                if(!loader.isCancelled() && !loader.isFailed()) {
                    long ageMillisecs = timeNow - loader.timestamp;

                    // Example: with a limit of 86400000 and a timestamp 90000000 ms before
                    // timeNow, the age of 90000000 exceeds the limit, so the result is STALE and
                    // null. A negative age means a timestamp later than now, which is also treated
                    // as stale.
                    if((maxAgeMillisecs > 0) &&
                       ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
                        setStatus(STALE);
                    } else {
                        playlist = loader.getPlaylist(this);

                        setStatus(FRESH);

                        // AudioService hears of the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch(FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return playlist;
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * Replaces the playlist that later SAVE and EXPAND requests will use.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null or empty name or a null playlist is rejected without touching storage. A null
        // name is simply left out of the error broadcast.
        if((playlist == null) || (fileName == null) || "".equals(fileName)) {
            setStatus(ERROR_SAVING);
            broadcastError( fileName, null);
        } else {
            setStatus(SAVING);

            // Saving goes through a PlaylistLoader wrapping the playlist. Storing it in the shared
            // field lets onStartCommand reach it, while onDestroy leaves it alone while the status
            // is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if(loader  != null) {
                try  {
                    loader.save(this, fileName);

                    setStatus(SAVED);

                    Intent savedIntent = new Intent();

                    savedIntent.setAction(ACTION_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, fileName);

                    broadcaster.sendBroadcast(savedIntent);
                } catch(IOException e) {
                    e.printStackTrace();

                    setStatus(ERROR_SAVING);
                    broadcastError( fileName, null);
                }
            }
        }
    }

    /**
     * The field is updated first, then the name is persisted. commit() writes synchronously, so
     * the static checks see the new status as soon as this returns, at the cost of a disk write on
     * every transition.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences( PREFERENCES_NAME, MODE_PRIVATE);

        if(preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {
                editor.putString( STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers call setStatus before this; null file name
     * or id extras are left out.
     */
    private void broadcastError( final String fileName, final String playlistId) {
        Intent errorIntent = new Intent();

        errorIntent.setAction(ACTION_PLAYLIST_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null)
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        if(playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * isExpanding, isLoading and isSaving read the persisted status, not an instance field, so
     * callers need no reference to a running service. isLoading and isSaving both count EXPANDING,
     * because an expansion can end in a save.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context).equals(EXPANDING);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status.equals(LOADING) || status.equals(EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status.equals(SAVING) || status.equals(EXPANDING));
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf needs the stored string to match a
     * PlaylistStatus constant exactly; setStatus stores name(), so the values it writes match.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences preferences =
                context.getSharedPreferences( PREFERENCES_NAME, MODE_PRIVATE);

        if(preferences != null) {
            if(preferences.contains(STATUS)) {
                String statusName = preferences.getString( STATUS, UNKNOWN.name());

                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save runs, its loader is not touched, so the write can finish. Otherwise a
        // running or pending loader is marked cancelled directly through its state.
        if(status != SAVING) {
            if(loader != null) {
                if(loader.isRunning() || loader.isPending())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // An expansion in progress or pending is cancelled whatever the status.
        if(expander != null) {
            if(expander.isRunning() || expander.isPending())
                expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();

            if(ACTION_LOAD.equals(action)) {
                setStatus(LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs =
                        intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if((fileName == null) || "".equals(fileName)) {
                    setStatus(ERROR_LOADING);
                    broadcastError( fileName, null);
                } else {
                    Playlist playlist = loadPlaylist( fileName, maxAgeMillisecs);

                    // The result is thrown away if any cancel was seen: the service flag, the
                    // loader state or the expander. A cancelled load is reported as
                    // CANCELLED_LOADING through the error broadcast, not as NOT_LOADED.
                    if(!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if(playlist != null) {
                            if(playlist != null) {
                                Intent loadedIntent = new Intent();

                                loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast goes out,
                                // so receivers calling getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcaster.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // Reached with status STALE, NOT_FOUND or ERROR_LOADING, or still
                            // LOADING when the loader reported failure; that status travels in the
                            // STATUS extra.
                            Intent notLoadedIntent = new Intent();

                            notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);

                            broadcaster.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(CANCELLED_LOADING);
                        broadcastError( fileName, null);
                    }
                }
            } else if(ACTION_EXPAND.equals(action)) {
                // Rebuilds the current playlist's metadata with tracks from four string-array
                // resources whose IDs come in the intent.
                setStatus(EXPANDING);

                Playlist originalPlaylist = currentPlaylist;

                if(originalPlaylist == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError( null, null);
                } else {
                    String originalPlaylistId = originalPlaylist.id;
                    Playlist expandedPlaylist = null;
                    int filesId  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_resID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    int trackTypes_resID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name turns saving off. A missing name gets past this check, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The service cancel flag is checked once before the build; cancels that
                    // arrive during the build are seen through the expander below.
                    if(cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError( null, originalPlaylist.id);
                    } else if(originalPlaylist != null) {
                        Resources resources = getResources();

                        if(resources != null) {
                            String[] fileArray = null;
                            String[] titlesArray = null;
                            String[] descriptionsArray = null;
                            String[] trackTypesArray = null;

                            // The builder starts from the original id and title. Author,
                            // description, category and image are copied next, so only the tracks
                            // come from resources.
                            expander = new Playlist.PlaylistBuilder( originalPlaylist.id,
                                                                     originalPlaylist.title);

                            if(expander != null) {
                                fileArray         = resources.getStringArray(filesId);
                                titlesArray       = resources.getStringArray(titlesId);
                                descriptionsArray = resources.getStringArray(descriptions_resID);
                                trackTypesArray   = resources.getStringArray(trackTypes_resID);

                                expander.author = originalPlaylist.author;
                                expander.description = originalPlaylist.description;
                                expander.category = originalPlaylist.category;
                                expander.image = originalPlaylist.image;

                                expandedPlaylist =
                                        expander.addTracks(fileArray, titlesArray, descriptionsArray,
                                                   trackTypesArray).build();
                            }
                        }
                    }

                    // Checked after the build so a cancel made while tracks were being added
                    // discards the result.
                    if((expander != null) && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError( null, originalPlaylistId);
                    } else if(expandedPlaylist != null) {
                        setStatus(EXPANDED);

                        // AudioService is told before currentPlaylist changes and the broadcast
                        // goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if(expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcaster.sendBroadcast(expandedIntent);
                        }

                        // The save runs within this same request, so the status goes EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if(saveAfterExpanding)
                            savePlaylist(expandedPlaylist, fileName);
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError( null, originalPlaylistId);
                    }
                }
            } else if(ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds when this request reaches the front of the
                // queue, not when it was sent.
                setStatus(SAVING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, fileName);
            } else if(ACTION_CANCEL.equals(action)) {} // handled in onStartCommand()
        }
    }

// Cancel requests are handled here, before they reach the work queue, so that a
// load or expansion that is still running is told to stop straight away.
    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        // Runs on the main thread as each intent arrives, before IntentService queues it, so it
        // can reach work the worker is doing now.
        if(intent != null) {
            final String action = intent.getAction();

            if(ACTION_CANCEL.equals(action)) {
                // The cancel flag is not cleared anywhere in this class.
                cancelled = true;

                if(loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if(expander != null)
                    expander.cancel();

                // stopSelf leads to onDestroy, which repeats the cancellation. IntentService then
                // stops its worker looper, so queued requests that have not started are not
                // handled.
                stopSelf();
            }
        }

        // Every intent is still queued here, cancels included; onHandleIntent ignores CANCEL.
        return super.onStartCommand(intent, flags, startID);
    }
}
