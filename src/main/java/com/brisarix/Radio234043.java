/*
 * Runs a radio station screen that shows a playlist in a RecyclerView, with play, pause and stop
 * controls and a per-track context menu. On start it binds to AudioService and AudioCacheService
 * and registers local receivers for playback, ringtone and playlist-manager broadcasts; on stop it
 * releases all of them. The playlist is either built at once from resource arrays or loaded and
 * expanded by Radio234043_PlaylistManager, whose PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts
 * replace the local playlist and hand it to the service. A CacheSyncTask matches cache records
 * against the playlist and the service's playback state after each relevant change. Track info
 * dialogs, ringtone setting behind write-settings and storage permission prompts, and sharing hang
 * off the context and options menus.
 */
package com.brisarix;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own track-click and
 * track-menu listener for the PlaylistAdapter that updateList installs.
 */
public class Radio234043 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackMenuListener {

    /**
     * PLAYLIST_RES_PATH becomes builder.path for playlists built in onCreate and in
     * refreshPlaylist, so both routes give their playlists the same path.
     */
    private static final String
            PLAYLIST_ID = "radio_playlist_804846_516441_234043",
            PLAYLIST_RES_PATH = "Radio234043/" + PLAYLIST_ID;

    private static boolean enabled = true;

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable
     * queries it with the "material" key.
     */
    private static AndromoActivity.AndromoPreferences activityHelper = new AndromoActivity.AndromoPreferences();

    /**
     * Filled from onToolbarSwatchReady only when the swatch gives a background other than -1, then
     * painted onto the controls bar.
     */
    private int toolbarColor;

    /**
     * The last text passed to setTrackTitle. It is saved across recreation, and the stop paths
     * compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive
     * an unbind; most callers null-check it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set when the cache service connects; cacheBound guards both the bind in onStart and the
     * unbind in onStop.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the one live cache reconciliation; syncCache cancels it before starting a new one, and
     * onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root view of the track info dialog (id 2), inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, saved in onSaveInstanceState and restored by a post in
     * onPrepareDialog so that layout has run first.
     */
    int trackInfoScrollY;
    /**
     * The fields shown in the track info dialog. fillTrackInfo sets them, and they go through the
     * saved-state bundle so a rotated dialog shows the same content.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being fetched behind the progress dialog (id 3). It is non-null only
     * between the menu choice and showTrackInfo, a load failure or a cancel.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    BackgroundTask trackInfoTask;
    /**
     * Compared in isNewHtml against a stream URI to decide whether a live stream's metadata needs
     * fetching; volatile because fetch callbacks may touch it off the main thread.
     */
    volatile String lastHtml;

    /**
     * True when the track resources need expanding by the playlist manager; chooses between the
     * manager's load/expand route and a direct build, and controls saving and ad refresh.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch not opened from a notification, and consumed once the service and
     * playlist are both present, so auto-start happens at most once per launch.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity keeps a non-configuration instance and cleared again in onPause.
     */
    private boolean configurationChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; while it is null,
     * startRefreshAnimation records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * A refresh animation asked for before the menu existed; onCreateOptionsMenu starts it once
     * the item is found. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept; true whenever the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is up; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * Cached views, looked up lazily and reset to null in onStop (progressBar, titleText) so they
     * are found again after the layout may have changed.
     */
    private SeekBar progressBar;
    private TextView timeText, titleText;
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * -1 until onCreate resolves it through StationNames; the station name is the share-text
     * fallback when no track text is available.
     */
    int fallbackStationId = -1;
    private Playlist playlist;
    private Playlist.PlaylistLoader pendingLoader;
    /**
     * A ringtone request held across the write-settings screen and the permission prompts; -1 in
     * either field means nothing is pending.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * A single Toast reused by showToast, so quick successive messages replace each other instead
     * of queueing.
     */
    private Toast toast = null;

    /**
     * Placeholder colors that applyThemeColor replaces in onCreate and again when the toolbar
     * swatch arrives.
     */
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;

    /**
     * serviceBinding is set before bindService returns, so a second onStart or playTrack does not
     * bind twice while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches for the context menu; only share is on, so the ringtone, notification and
     * alarm entries are not added.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on every blink tick, so the time text alternates between visible and invisible while
     * paused.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity on the main thread; used to defer dialog changes out of the
     * current dialog callback.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It takes
     * priority over autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding to the audio service reconciles playlists: if the service has no tracks it takes
     * ours; if it already plays an equivalent playlist, its instance replaces ours so that both
     * share the current index and state.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected (ComponentName componentName, IBinder iBinder) {
            // The binder exposes the service through serviceRef; the later null checks cover a
            // reference that has already been cleared.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            // Brings title, time and buttons up to date at once instead of waiting for the next
            // broadcast.
            updatePlaybackUi();

            // Reconnecting to a paused service on our playlist resumes the blinking time display
            // that the Paused broadcast would have started.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (null != playlist && null != audioService) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty or missing service playlist is replaced by ours, with auto start off so
                // binding does not begin playback on its own.
                if (null == servicePlaylist || 0 == servicePlaylist.size()) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();

                    if (null != adapter) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit AutoPlayTrack index wins; it plays at once and both auto-play flags
                // are cleared so nothing plays again on a later reconnect.
                if (0 <= autoPlayTrack) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Plays from track 0 only when the service is idle or paused on another
                    // playlist, so a track already playing is not interrupted.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Reruns cache reconciliation now that the service's current item and state are known.
            syncCache();
        }

        @Override
        public void onServiceDisconnected (ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected (ComponentName componentName, IBinder iBinder) {
            // The cache service is pointed at the shared audio_cache.dat, and the
            // activity-specific file name is passed to mergeAndDelete before the first sync.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio234043_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected (ComponentName componentName) {
            cacheBound = false;
            // Drops any pending playlist loader along with the cache connection.
            pendingLoader = null;
        }
    };

    /**
     * Each call starts a fresh CacheSyncTask, since an AsyncTask can run only once, and cancels
     * the previous one so that only the latest result triggers a list redraw.
     */
    private void syncCache() {
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Each tick shows or hides the time text based on timeVisible and then flips it, giving a
     * blink at the timer's interval.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (null != timeText) {
                timeText.setVisibility(timeVisible ?
                        View.VISIBLE : View.INVISIBLE);
                timeVisible = ! timeVisible;
            }
        }
    });

    /**
     * Shows the service's position on the seek bar and time text, then reschedules itself after
     * 1000 ms only while the service is playing, so the loop ends on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (null != audioService) {
                if (null != progressBar) {
                    final int seekPos = audioService.getPosition();

                    // -1 means the service has no position; the text then falls back to "0:00".
                    if (-1 != seekPos) {
                        progressBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        progressBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // Without a seek bar only the time text is updated, and the loop is posted on
                    // that view instead.
                    final int seekPos = audioService.getPosition();

                    if (-1 != seekPos) {
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeText.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles the audio service's local broadcasts; when the service is playing some other
     * playlist, every broadcast is ignored so this screen's controls stay untouched.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.brisarix.broadcast.STATE_CHANGED".equals(action)) {
                // The extra must hold the exact name of a PlaybackState constant, because valueOf
                // throws for a missing or unknown name.
                String stateName =
                        intent.getStringExtra("com.brisarix.extra.STATE");
                intent.getIntExtra("com.brisarix.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(stateName);

                switch (state) {
                    // A new track is loading: title from the service, pause button shown, blinking
                    // stopped, and progress reset to zero before the first position update.
                    case Preparing: {
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (null != blinkTimer && null != timeText) {
                            blinkTimer.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }

                        if (null != progressBar) {
                            progressBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing:
                        // updatePlaybackUi restarts the one-second progress loop that ends when
                        // playback pauses.
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        if (null != blinkTimer && null != timeText) {
                            blinkTimer.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }

                        break;
                    case Paused:
                        // Paused shows the play button and starts the time blink.
                        updatePlayPauseButtons(false);

                        if (null != blinkTimer) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // onStop clears progressBar, so a Stopped broadcast after restart looks it
                        // up again before resetting it.
                        if (null == progressBar) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (null != progressBar) {
                            progressBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (null != blinkTimer && null != timeText) {
                            blinkTimer.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked, except when it already reads no_track, which is
                        // left on screen.
                        if (null != statusText &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    default:
                        break;
                }

                // Any state change can alter per-row cache and play states, so the cache is
                // re-synced and the list redrawn.
                syncCache();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brisarix.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (null != progressBar) {
                    // A missing position extra counts as 0 and shows as the start of the track.
                    int seekPosition =
                            intent.getIntExtra("com.brisarix.extra.SEEK_POSITION", 0);

                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition =
                            intent.getIntExtra("com.brisarix.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.brisarix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text =
                        intent.getStringExtra("com.brisarix.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. When the service is stopped and the title is not
                // no_track, the text is forced to "", so a stopped player shows a blank title.
                if (null == text || 0 == text.length()) {
                    text = getString(R.string.no_track);
                } else if (null != audioService) {
                    if (AudioService.PlaybackState.Stopped == audioService
                            .getPlaybackState()) {
                        if (null != statusText &&
                                !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.brisarix.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brisarix.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.brisarix.extra.ERROR_MESSAGE");

                // A service error replaces the title; an error broadcast without a message leaves
                // the title as it is.
                if (null != errorMessage) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if (null != action) {
                if ("com.brisarix.SetRingtoneService.RINGTONE_SET".equals(action)) {
                } else if ("com.brisarix.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * Takes results from Radio234043_PlaylistManager: a loaded or expanded playlist replaces the
     * local one and is passed to the service, a failed load starts an expansion, and an expansion
     * error stops the refresh animation.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if (null != action) {
                if ("com.brisarix.Radio234043.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                    // Decided before the playlist field is replaced: the service adopts the new
                    // playlist only if it had none or was on the old one.
                    boolean adoptPlaylist = audioService != null
                            && (null == audioService.getPlaylist()
                            || audioService.getPlaylist().isSameAs(playlist));
                    // Repeat mode is always reset to OFF for a loaded playlist, while shuffle
                    // comes from the saved preference through getShuffleMode.
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    Playlist newPlaylist = Radio234043_PlaylistManager.getCurrentPlaylist();

                    if (newPlaylist != null) {
                        playlist = newPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        // Carries the service's current track and playback state over into the new
                        // instance before the list shows it.
                        syncServicePlaylist(playlist);

                        updateList();
                        // A freshly loaded playlist is written back through the manager, which
                        // refreshes the stored JSON.
                        savePlaylist();

                        if (adoptPlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }

                        updatePlaybackUi();

                        if (audioService != null && isPlayingPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                } else if ("com.brisarix.Radio234043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // A failed load falls back to expanding the playlist from resources, which
                    // later ends in PLAYLIST_EXPANDED.
                    refreshPlaylist();
                } else if ("com.brisarix.Radio234043.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // Same adoption test as for PLAYLIST_LOADED, but the expanded playlist is not
                    // saved here, since refreshPlaylist asks the manager to save after expanding.
                    boolean adoptPlaylist = audioService != null &&
                            (null == audioService.getPlaylist() ||
                                    audioService.getPlaylist().isSameAs(playlist));
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    Playlist.ShuffleMode shuffleMode =
                            getShuffleMode();
                    Playlist newPlaylist = Radio234043_PlaylistManager.getCurrentPlaylist();

                    if (null != newPlaylist) {
                        playlist = newPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        syncServicePlaylist(playlist);

                        updateList();

                        if (adoptPlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                    }

                    // Runs whether or not a playlist came back, so the spinner never outlives the
                    // expansion.
                    stopRefreshAnimation();
                } else if ("com.brisarix.Radio234043.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                } else if ("com.brisarix.Radio234043.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName =
                            intent.getStringExtra(
                                    "com.brisarix.PlaylistManager.extra.STATUS");

                    if (null != statusName) {
                        // The status extra must name a PlaylistStatus constant; only
                        // ERROR_EXPANDING changes the UI, by stopping the refresh animation.
                        PlaylistStatus error = PlaylistStatus.valueOf(statusName);

                        switch (error) {
                            case ERROR_LOADING:
                            case ERROR_SAVING:
                                break;
                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with the files on disk and with the service's playback state, off
     * the main thread, and returns Boolean true when any record changed so onPostExecute knows to
     * redraw.
     */
    final class CacheSyncTask
            extends AsyncTask {
        /**
         * Set before execute; the background thread reads the activity's playlist, services and
         * preferences through it.
         */
        Radio234043 activity;

        @Override
        protected final void onCancelled () {
        }

        @Override
        protected final Object doInBackground (Object[] objects) {
            // The playlist reference is taken once, so a playlist swapped mid-run does not change
            // which items this pass walks.
            Playlist plist = activity.playlist;
            boolean updated = false;

            if (null != plist && null != activity.audioCacheService) {
                // The cache and auto-download preferences are read once per pass, so every item is
                // judged with the same settings.
                boolean cacheEnabled = CachePreferences.isCacheEnabled(),
                    autoDownload =
                        CachePreferences.isAutoDownloadEnabled();

                if (null != activity.audioService) {
                    boolean isSame = plist.isSameAs(activity.audioService.getPlaylist());
                    // With the service on another playlist the current item is AudioItem.empty(),
                    // and the playback-state branches below also require isSame.
                    AudioItem currentItem = isSame ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = plist.size();

                    // The loop stops as soon as the task is cancelled, so a superseded pass does
                    // no more work.
                    for (int i = 0;
                        i < count && !isCancelled();
                            ++ i) {
                        AudioItem item = plist.getItem(i);

                        // sync cache status
                        if (null != item) {
                            String path = item.uri;
                            boolean isCurrentTrack = item.matches(currentItem);

                            if (activity.audioCacheService.containsItem(path)) {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(path);

                                // A record marked downloaded is cleared when caching is off or its
                                // file no longer exists, which makes the row stop offering the
                                // local copy.
                                if (cacheItem.downloaded) {
                                    boolean fileAvailable = cacheEnabled &&
                                        activity.hasCachedFile(
                                            cacheItem.fileName);

                                    if (!fileAvailable) {
                                        activity.audioCacheService
                                            .setDownloaded(path, false);
                                        updated = true;
                                    }
                                } else if (CacheItem.CacheState.DOWNLOADED ==
                                        cacheItem.state) {
                                    boolean fileAvailable = cacheEnabled &&
                                        activity.hasCachedFile(
                                                cacheItem.fileName);

                                    if (fileAvailable) {
                                        activity.audioCacheService
                                            .setDownloaded(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                path, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.CacheState itemState =
                                    cacheItem.state;

                                // With auto download on, QUEUED items start downloading, except
                                // live streams and items that are not downloadable.
                                if (autoDownload &&
                                    CacheItem.CacheState.QUEUED ==
                                        itemState) {
                                    if (item.isDownloadable() &&
                                        !item.type.isLiveStream()) {
                                        activity.audioCacheService
                                            .download(item.uri);
                                    }
                                } else if ((CacheItem.CacheState.PLAYING ==
                                    itemState || CacheItem.CacheState.
                                        STREAMING == itemState) &&
                                    ! (isSame && isCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(
                                        path, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track's state mirrors the service (STREAMING when
                            // streaming, else PLAYING, or PAUSED), and each such pass counts as an
                            // update so the row redraws.
                            if (isSame && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState cacheState =
                                        CacheItem.CacheState.PLAYING;

                                    if (activity.audioService.isStreaming()) {
                                        cacheState =
                                            CacheItem.CacheState.STREAMING;
                                    }

                                    activity.audioCacheService.setItemStatus(
                                            path, cacheState);
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(
                                        path, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the downloaded-file checks run; playback
                    // states are left alone.
                    int count = plist.size();

                    for (int i = 0; i < count
                            && !isCancelled(); ++ i) {
                        AudioItem item = plist.getItem(i);
                        String path;

                        // sync cache status
                        if (null != item && activity.audioCacheService.
                            containsItem((path = item.uri))) {
                            CacheItem cacheItem =
                                activity.audioCacheService.getItem(path);

                            if (cacheItem.downloaded) {
                                boolean fileAvailable = cacheEnabled &&
                                    activity.hasCachedFile(
                                        cacheItem.fileName);

                                if (!fileAvailable) {
                                    activity.audioCacheService
                                        .setDownloaded(path, false);
                                    updated = true;
                                }
                            } else if (CacheItem.CacheState.DOWNLOADED ==
                                cacheItem.state) {
                                boolean fileAvailable = cacheEnabled &&
                                    activity.hasCachedFile(
                                        cacheItem.fileName);

                                if (fileAvailable) {
                                    activity.audioCacheService
                                        .setDownloaded(path, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(
                                        path, CacheItem.CacheState.NONE);
                                }

                                updated = true;
                            }
                        }
                    }
                }
            } else if (null != activity.playlist) {
            }

            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only for a pass that was not cancelled, changed something, and still has a
            // list view.
            if (!isCancelled() && ((Boolean)result).booleanValue() &&
                null != activity.recyclerView) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onTrackClick (int index) {
        // Negative indexes, such as a row without a position, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected decodes.
     */
    @Override
    public void onCreateTrackMenu (ContextMenu menu, int position) {
        if (null != playlist && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (null != item) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone also requires telephony, so devices without a phone radio never see it.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics () {
        return getString(R.string.Radio234043_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor () {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray () {
        // Class names of parent activities, read from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity () {
        return false;
    }

    @Override
    protected boolean isParentReachable () {
        // Whether the parent screen can be reached depends on the shared helper's check for the
        // "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled () {
        return true;
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen. The grant is checked again
        // with canWriteSettings instead of reading resultCode, and only a still-pending request
        // continues to the storage permission step.
        if (50 == requestCode) {
            if (canWriteSettings()) {
                if (-1 != pendingRequestCode &&
                    -1 != pendingTrackIndex) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Without write permission the pending ringtone request is dropped.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    @Override
    public void onClick (View v) {
        int resId;

        if (null != v) {
            if ((resId = v.getId()) == R.id.play) {
                // Play hands our playlist to the service first, then sends its play action with
                // the playlist's current index, or 0 when there is no playlist.
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    intent.putExtra("com.brisarix.extra.TRACK_INDEX",
                        null != playlist ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brisarix.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (resId == R.id.pause) {
                if (null != audioService) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (resId == R.id.stop) {
                if (null != audioService) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (resId == R.id.prev) {
                // Previous goes through the service only when it is playing our playlist;
                // otherwise it moves the local cursor and redraws the list without playing
                // anything.
                if (isPlayingPlaylist()) {
                    Intent intent =
                        new Intent (audioService.getPreviousAction(),
                                null, this, audioService.getClass());

                    startService(intent);
                } else if (null != playlist) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (resId == R.id.next) {
                // Next mirrors previous: the service's next action, or a MANUAL advance of the
                // local playlist.
                if (isPlayingPlaylist()) {
                    Intent intent =
                        new Intent (audioService.getNextAction(),
                                null, this, audioService.getClass());

                    startService(intent);
                } else if (null != playlist) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (resId == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, saves the choice
                // and shows a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (resId == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF; each tap cycles OFF → ONE_TRACK
                // → ALL_TRACKS → OFF.
                Playlist.RepeatMode repeatMode =
                        null != playlist && null != playlist.repeatMode ?
                                playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu item id is the row position set in onCreateTrackMenu, and the group id selects the
     * action; an id of -1 goes to super.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item) {
        int position = item.getItemId();

        if (-1 != position) {
            int group = item.getGroupId();

            switch (group) {
                case 1:
                    // Each sound-setting entry first needs write-settings permission and then
                    // storage permission; the request code (1, 2 or 3) later decides the ringtone
                    // type.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }

                        return true;
                    }

                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }

                        return true;
                    }

                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }

                        return true;
                    }

                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        int errorMessageId = 0;

                        // Share text comes from buildNowPlayingText; when it is empty, the station
                        // name from fallbackStationId is used instead.
                        if (null != playlist) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (null != audioItem) {
                                String text = buildNowPlayingText(audioItem);

                                if (0 == text.length()) {
                                    text = getString(R.string.listening_to,
                                        StationNames.getStationName(this, fallbackStationId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                errorMessageId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorMessageId = R.string.error_no_playlist;
                        }

                        if (null != intent) {
                            startActivity(intent);
                            return true;
                        } else {
                            // A missing playlist or item gives a toast and falls through to return
                            // true.
                            Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                case 6: {
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (null != audioItem) {
                            // The item is stored before showing the progress dialog, because
                            // onPrepareDialog for id 3 reads it to start the fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }

                    break;
                }
                case 11: {
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Download-and-play: a PLAY intent for this position is wrapped in a
                            // PendingIntent, with a fresh request code so separate requests do not
                            // collapse into one PendingIntent.
                            int requestId = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;

                            Intent intent = new Intent("com.brisarix.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.brisarix.extra.TRACK_INDEX", position);
                            intent.putExtra("com.brisarix.extra.PLAYER_TYPE", 3);
                            if (null != currentPlaylist) {
                                intent.putExtra("com.brisarix.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.brisarix.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio234043_PlaylistManager.getActionPrefix());
                            if (null != title && !title.isEmpty()) {
                                intent.putExtra("com.brisarix.extra.TITLE", title);
                            }

                            // A second PendingIntent, with its own fresh request code, carries a
                            // playlist load of the saved JSON, so the service can reload the
                            // playlist when it acts on the play intent.
                            Intent loadIntent = Radio234043_PlaylistManager.createLoadIntent(this,
                                    "Radio234043_playlist.json");
                            intent.putExtra("com.brisarix.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.
                                    getService(this, requestId, intent, 0);

                            if (null == pendingIntent) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            } else if (null != audioCacheService) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent download = new Intent("com.brisarix.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.brisarix.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.brisarix.extra.AUTOPLAY", true);
                                download.putExtra("com.brisarix.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(download);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }

                    break;
                }
                case 12: {
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Download without autoplay: the bound service is called directly,
                            // otherwise the cache service is started with AUTOPLAY false.
                            if (null != audioCacheService) {
                                audioCacheService.download(audioItem.uri);
                                return true;
                            }

                            Intent intent = new Intent("com.brisarix.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brisarix.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.brisarix.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }

                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service; without it the choice has no
                    // effect.
                    if (null != playlist && null != audioCacheService) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (null != audioItem) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }

                    break;
                }
                case 14:
                case 15:
                    playTrack(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause applies only when this row is the service's current track on the same
                    // playlist.
                    if (null != audioService && null != playlist &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());

                        startService(intent);
                        return true;
                    }

                    break;
                case 17:
                    if (null != audioService && null != playlist &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());

                        startService(intent);
                        return true;
                    }

                    break;
                case 18: {
                    // Resets a track's saved progress to 0. If the track is playing it is stopped
                    // first, so the reset position does not get overwritten; the list is then
                    // redrawn.
                    if (null != audioService && null != playlist) {
                        boolean refresh = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();

                            if (null != audioCacheService) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }

                            refresh = true;
                        } else if (null != audioCacheService) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            refresh = true;
                        }

                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }

                    break;
                }
                case 19: {
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (null != audioItem) {
                            // Deleting the cached copy uses the bound service, or a DELETE intent
                            // when it is not bound.
                            if (null != audioCacheService) {
                                audioCacheService.deleteItem(audioItem.uri);
                                return true;
                            }

                            Intent intent = new Intent("com.brisarix.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brisarix.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }

                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }

            // Groups that matched but did nothing still report the item as handled.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the radio controls, wires buttons and list, restores saved state, works out
     * auto-play, and either asks the playlist manager to load the playlist or builds it directly
     * from resources.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio234043_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (null != stub) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the id given in their own layout instead of
            // taking the stub's.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();

            // If inflation yields no view, the stub is hidden so that it takes no space.
            if (null == v) {
                stub.setVisibility(View.GONE);
            }
        }

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (null != playButton) {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        if (null == stopButton) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (null != stopButton) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (-1 == fallbackStationId) {
            fallbackStationId =
                StationNames.getStationId(this);
        }

        // true while track info is shown or still being fetched
        boolean trackInfoPending = false;

        if (null != savedInstanceState) {
            // The dialog is treated as pending when it was showing or when a fetch was in progress
            // (saved as GettingTrackInfo), which later forces a fresh load.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (null != pendingTrackInfoItem) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (null != statusText) {
                // Restores the title text before any service broadcast arrives.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        boolean fromNotification = false;

        if (null != intent) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Recreated activities and notification launches do not auto-play, so coming back to the
        // screen never restarts playback.
        autoPlayPending = null == savedInstanceState && !fromNotification;

        // When the manager is not already loading, an expandable playlist is loaded from the JSON
        // file and a plain one is built directly; a load already running is left to deliver its
        // broadcast.
        if (! Radio234043_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Radio234043_track_types,
                    R.array.Radio234043_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // The load asks for a maximum age of one day, or 0 while track info is shown or
                // pending.
                long maxAge = DateUtils.DAY_IN_MILLIS;

                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0;
                }

                Intent loadIntent =
                    new Intent("com.brisarix.Radio234043.PlaylistManager.action.LOAD",
                            null, this, Radio234043_PlaylistManager.class);

                loadIntent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", "Radio234043_playlist.json");
                loadIntent.putExtra("com.brisarix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // Non-expandable tracks are built synchronously from the four resource arrays,
                // with the saved shuffle mode and repeat OFF, and shown at once.
                Playlist.PlaylistBuilder builder =
                    new Playlist.PlaylistBuilder(this);

                builder.path = PLAYLIST_RES_PATH;
                builder = builder.fromResources(this,
                        R.array.Radio234043_track_files,
                        R.array.Radio234043_track_titles,
                        R.array.Radio234043_track_descriptions,
                        R.array.Radio234043_track_types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                // The playlist id is this activity's class name; refreshPlaylist uses the same id.
                builder.id = getClass().getName();

                playlist = builder.build();

                updateList();
            }
        } else {
            // During a load already running, expandability is recomputed only on a fresh start;
            // after recreation the saved flags are kept.
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Radio234043_track_types,
                        R.array.Radio234043_track_files);

                needRefresh = playlistExpandable;
            }

            // An expansion already in progress restarts the spinner, or defers it until the menu
            // exists.
            if (Radio234043_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)
            getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (null != display) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColor to take the text color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog (int id) {
        // Dialog 2 shows the collected track info; dialog 3 is the indeterminate progress shown
        // while it is fetched.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog with either OK or back clears
                                // showingTrackInfo, so it is not restored after rotation.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and forgets the item, so
                        // a late result has nothing to show; removeDialog rebuilds it next time.
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is pinned as an action icon when enabled; refresh is kept only for expandable
     * playlists, and a spinner requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (null != item) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad () {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy () {
        // The info fetch is cancelled so that its callback does not run against a destroyed
        // activity.
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                saveListState();
                refreshPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }

                break;
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }

                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }

                break;
            case R.id.share:
                // Share text prefers the service's now-playing text (skipped when it is no_track)
                // plus the item URI where allowed, then the local playlist's current item, then
                // the station name.
                String text = "";

                if (null != audioService && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (null != title && 0 < title.length() &&
                        !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem current = audioService.getCurrentItem();

                    if (null != current && current.shouldShareUri()) {
                        if (0 < text.length()) {
                            text += " ";
                        }

                        text += current.uri;
                    }
                } else if (null != playlist &&
                    -1 != playlist.getCurrentIndex()) {
                    text = buildNowPlayingText(
                        playlist.getCurrentItem());
                }

                if (0 == text.length()) {
                    text = getString(R.string.listening_to,
                        StationNames.getStationName(this, fallbackStationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;

                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;

                break;
            case R.id.stop:
                if (null != audioService) {
                    Intent i = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(i);
                }

                break;
            default:
                handled = false;
                break;
        }

        // Unhandled items, and those marked unhandled, fall back to the base class result.
        return handled ? true : (super.onOptionsItemSelected(item) ? true : false);
    }

    @Override
    protected void onPause () {
        super.onPause();
        // The scroll position and playback snapshot are saved on every pause, so updateList can
        // restore the scroll.
        saveListState();
        configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the info dialog from the saved fields; artist, album, year, stream stats and
        // description each show their heading, divider and text only when non-empty.
        if (2 == id) {
            if (showingTrackInfo && null != trackInfoView) {
                TextView titleView = (TextView) trackInfoView.
                        findViewById(R.id.title_text);

                if (null != titleView) {
                    titleView.setText(
                            null != trackInfoTitle && 0 < trackInfoTitle.length() ?
                                    trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (null != trackInfoArtist && 0 < trackInfoArtist.length()) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (null != textView) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }

                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }

                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (null != trackInfoAlbum && 0 < trackInfoAlbum.length()) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (null != textView) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }

                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }

                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (null != trackInfoYear && 0 < trackInfoYear.length()) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (null != textView) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }

                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }

                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (null != trackInfoShoutcast && 0 < trackInfoShoutcast.length()) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (null != textView) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }

                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }

                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (null != trackInfoDescription && 0 < trackInfoDescription.length()) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (null != textView) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll restore is posted so that it runs after the description text
                        // has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                        return;
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }

                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }

                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (3 == id) {
            AudioItem audioItem = pendingTrackInfoItem;

            if (null != audioItem) {
                // Live streams are fetched only when their URI differs from lastHtml; otherwise
                // the dialog opens at once with empty stats.
                if (audioItem.type.isLiveStream()) {
                    boolean fetch = isNewHtml(audioItem.uri);

                    if (fetch) {
                        pendingTrackInfoItem = audioItem;
                        Radio234043MetadataCallback callback =
                                new Radio234043MetadataCallback(this, audioItem);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamStats.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    Radio234043TrackInfoCallback callback =
                            new Radio234043TrackInfoCallback(this, audioItem);

                    // Bundled assets are opened from the playlist folder; if openFd fails, the
                    // progress dialog is swapped for a fallback through a posted
                    // Radio234043TrackInfoRunnable.
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;

                        try {
                            String path = audioItem.uri;
                            String audioFolder = playlist.folder;

                            if (null != audioFolder && !"".equals(audioFolder)) {
                                path = audioFolder + "/" + path;
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (null != handler) {
                                handler.post(new Radio234043TrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Other, non-asset, non-live items are read by StreamInfoTask from their
                        // URI.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {

                // use runnable to defer removal of dialog
                if (null != handler) {
                    // With no pending item there is nothing to fetch, so the error runnable is
                    // posted to leave the dialog callback first.
                    handler.post(new Radio234043TrackErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from requestStoragePermissionThenSet and pick ringtone,
     * notification or alarm; the pending request is cleared whatever the result.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads are refreshed on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume () {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys written here are the ones onCreate reads back; the dialog's scroll offset is captured
     * only while it is visible.
     */
    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        if (null != pendingTrackInfoItem) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && null != trackInfoView) {
            View v = trackInfoView.findViewById(R.id.scrollview);

            if (null != v) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The playback mode is read from preferences each time the screen becomes visible.
        playerType = PodcastPreferences.getPlaybackMode(this);

        Intent intent;

        // Binds the audio service with a START intent and player type 3, unless a binding exists
        // or is in progress.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            intent = new Intent("com.brisarix.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.brisarix.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent("com.brisarix.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when absent, and onStop unregisters and
        // nulls it, keeping registrations paired.
        if (null == audioServiceReceiver) {
            IntentFilter filter = new IntentFilter(
                    "com.brisarix.broadcast.STATE_CHANGED");

            filter.addAction("com.brisarix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brisarix.broadcast.POSITION_CHANGED");
            filter.addAction("com.brisarix.broadcast.TRACK_CHANGED");
            filter.addAction("com.brisarix.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (null != audioServiceReceiver) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (null == setRingtoneReceiver) {
            IntentFilter filter = new IntentFilter(
                    "com.brisarix.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.brisarix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (null != setRingtoneReceiver) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (null == playlistManagerReceiver) {
            IntentFilter filter = new IntentFilter(
                    "com.brisarix.Radio234043.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.brisarix.Radio234043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brisarix.Radio234043.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brisarix.Radio234043.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brisarix.Radio234043.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (null != playlistManagerReceiver) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the current state right away, as far as the service is already known.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are saved when leaving, unless the manager is already saving.
        if (playlistExpandable && !Radio234043_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        CacheSyncTask task = cacheSyncTask;

        if (null != task) {
            task.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both binding flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (null != audioServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != setRingtoneReceiver) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (null != playlistManagerReceiver) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next lookups find them fresh; stopping the refresh
        // animation also clears startProgressWhenReady.
        titleText = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 leaves the controls' color alone, but the text color is still
        // applied.
        if (-1 != backgroundColor) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (null != controls) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    protected void setContentView () {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share line wrapped in listening_to. A title "Song" with artist "A" and year
     * "1999" becomes "Song (A, 1999)"; with no details it is just the title. The URI is appended
     * when the item allows it, and an untitled item uses only its URI.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (null != item) {
            String title = item.title;

            if (null != title && 0 < title.length()) {
                String artistText = item.artist;
                String albumText = item.album;
                String yearText = item.year;

                boolean isArtistSet = artistText != null
                        && artistText.length() > 0;
                boolean isAlbumSet = albumText != null && albumText.length() > 0;
                boolean isYearSet = yearText != null && yearText.length() > 0;

                if (isArtistSet || isAlbumSet || isYearSet) {
                    String titleWithDetails = title + " (";

                    if (isArtistSet) {
                        titleWithDetails += artistText;

                        if (isAlbumSet) {
                            titleWithDetails += ", " + albumText;
                        }

                        if (isYearSet) {
                            titleWithDetails += ", " + yearText;
                        }
                    } else {
                        if (isAlbumSet) {
                            titleWithDetails += albumText;

                            if (isYearSet) {
                                titleWithDetails += ", " + yearText;
                            }
                        } else if (isYearSet) {
                            titleWithDetails += yearText;
                        }
                    }

                    title = titleWithDetails + ")";
                }

                text = title;

                if (item.shouldShareUri()) {
                    if (0 < text.length()) {
                        text += " ";
                    }

                    text += item.uri;
                }
            } else if (null != item.uri && 0 < item.uri.length()) {
                text = item.uri;
            }
        }

        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Remembers the request, then either sets the sound at once when storage access is granted or
     * asks for it (after a rationale dialog if needed); the answer returns to
     * onRequestPermissionsResult with the same code.
     */
    private void requestStoragePermissionThenSet(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        int permissionCheck = ContextCompat.
            checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (PackageManager.PERMISSION_GRANTED != permissionCheck) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio234043.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        // Declining the rationale drops the pending request.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            switch(requestCode) {
                case 1:
                    setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Handled at once, so the pending request is cleared here.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Called when a fetch ends. It clears the task and pending item, then posts the swap so the
     * progress dialog is removed and the info dialog shown outside the caller's callback.
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        // use runnable to defer removal of dialog
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Static forwarder to showTrackInfo for callers holding only a Radio234043 reference.
     */
    static void access$3100(Radio234043 radio, AudioItem item, StreamStats stats) {
        radio.showTrackInfo(item, stats);
    }

    /**
     * Copies an item and optional stream stats into the dialog fields. Artist, album and year are
     * always blank, so the dialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, StreamStats stats) {
        String shoutcastInfo;

        // Stats count as present only when they are not StreamStats.empty(), compared by identity.
        if (null != stats &&
                stats != StreamStats.empty()) {
            final String LINE_SEPARATOR = System.getProperty("line.separator");
            String songTitle = stats.getSongTitle();

            // A non-empty song title is placed under the item title after a blank line; the stats
            // become status, listeners, peak, maximum and bitrate lines.
            trackInfoTitle = songTitle.length() > 0 ?
                    item.title + LINE_SEPARATOR + LINE_SEPARATOR + songTitle :
                    item.title;
            shoutcastInfo = getString(stats.online != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) + LINE_SEPARATOR +
                    getString(R.string.metadata_current_listeners,
                            stats.currentListeners, stats.uniqueListeners) + LINE_SEPARATOR +
                    getString(R.string.metadata_peak_listeners, stats.peakListeners) + LINE_SEPARATOR +
                    getString(R.string.metadata_max_listeners, stats.maxListeners) + LINE_SEPARATOR +
                    getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showConfirmDialog(String message,
                                DialogInterface.OnClickListener listener,
                                DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the button index.
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    private void updatePlayPauseButtons (boolean playing) {
        // Pause is shown only while playing this screen's playlist; otherwise play is visible.
        playing = playing && isPlayingPlaylist();

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (null != playButton) {
            playButton.setVisibility(
                playing ? View.GONE : View.VISIBLE);
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (null != pauseButton) {
            pauseButton.setVisibility(
                playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A file name counts as cached only when the cache service is bound and the file at its path
     * exists.
     */
    private boolean hasCachedFile(String path) {
        return null != audioCacheService && null != path && 0 < path.length()
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True when the URI is non-null and differs from lastHtml; a null lastHtml makes any URI new,
     * and a null URI is never new.
     */
    private boolean isNewHtml(String html) {
        boolean success = false;

        if (null != html) {
            String tmpHtml = lastHtml;
            success = ! html.equals(tmpHtml);
        }

        return success;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package; the result
     * comes back to onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.brisarix"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a replacement playlist to the service while keeping its position. If the service holds
     * a different object with the same identity, the current index is taken from it, or found
     * again in the new playlist by item and then by URI; an unrelated service playlist is left
     * untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (null != audioService && null != newPlaylist) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (null != servicePlaylist) {
                Playlist.prepare();

                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int pos = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if the item at that index is the one
                    // playing; otherwise the playing item is looked up.
                    if (-1 == pos ||
                            !AudioItem.areSame(servicePlaylist
                                .getItem(pos), audioService.getCurrentItem())) {
                        AudioItem playItem = audioService.getCurrentItem();

                        if (null != playItem) {
                            pos = newPlaylist.indexOf(playItem);

                            if (-1 == pos) {
                                pos = newPlaylist.indexOfUri(playItem.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }

                    // An index not found stays -1 and is not applied.
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }

                // The new playlist takes the service's playback state so rows show the right play
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the shuffle mode to both the local and the service playlist and saves it under
     * PLAYLIST_MODE, where getShuffleMode reads it back.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (null != playlist) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;

        if (null != audioService) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.brisarix.AudioActivity", MODE_PRIVATE);

        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();

            if (null != editor) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (null != message && 0 < message.length()) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist and saves it under
     * REPEAT_MODE; the load paths still reset loaded playlists to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }

        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.brisarix.AudioActivity", MODE_PRIVATE);

        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();

            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (null != message && 0 < message.length()) {
            showToast(message);
        }
    }

    private void showToast(String text) {
        if (null !=text && 0 < text.length()) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (null != toast) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyThemeColor(int textColor) {
        // -1 takes the text color from the toolbar theme (unchanged if that attribute is missing);
        // the accent color is derived from the same theme.
        if (-1 == textColor) {
            int themeId =
                ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (0 != themeId) {
                themeColor = ThemeUtils.getTextColor(
                    ThemeUtils.obtainTheme(this, themeId));
            }
        } else {
            themeColor = textColor;
        }

        themeAccentColor = themeColor;
        int themeId =
            ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (0 != themeId) {
            themeAccentColor = ThemeUtils.getAccentColor(
                ThemeUtils.obtainTheme(this, themeId), themeColor);
        }

        // Tints the play, pause and stop icons and colors the title and time text with the theme
        // color.
        ImageView button = (ImageView) findViewById(R.id.play);

        if (null != button) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);

        if (null != button) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);

        if (null != text) {
            text.setTextColor(themeColor);
        }

        text = (TextView) findViewById(R.id.time_current);

        if (null != text) {
            text.setTextColor(themeColor);
        }

        button = (ImageView) findViewById(R.id.stop);

        if (null != button) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Setting a sound needs mounted external storage, a valid row and a non-live item; ringtones
     * also need telephony. The work is done by SetRingtoneService, whose replies arrive on
     * SetRingtoneReceiver.
     */
    private void setRingtoneFromPlaylist(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (null != playlist) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (null != audioItem) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.brisarix.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.brisarix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.brisarix.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (null == timeText) {
            timeText = (TextView) findViewById(R.id.time_current);
        }

        if (null != timeText) {
            timeText.setText(text);
        }
    }

    /**
     * Moves the local cursor, then plays the adapter's item at that index through the service;
     * without an adapter item or bound service nothing plays.
     */
    private void playTrack(int pos) {
        if (null != playlist) {
            playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null != adapter ? adapter.getItem(pos) : null;

        if (null != item && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());

            intent.putExtra("com.brisarix.extra.TRACK_INDEX", pos);
            startService(intent);
            // updatePlaybackUi sets the title only while titleText is null, so clearing it makes
            // the new track's title show.
            titleText = null;

            // An unbound service is bound with the same play intent; the connection callback then
            // refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setTrackTitle(String text) {
        statusText = text;

        if (null == titleText) {
            titleText = (TextView) findViewById(R.id.track_title);
        }

        if (null != titleText) {
            titleText.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types are valid; any other throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    private static String analyticsEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Gives the manager an empty playlist with this screen's path, id and modes, then asks it to
     * expand the four resource arrays and save the result; the answer arrives as PLAYLIST_EXPANDED
     * or ERROR.
     */
    private void refreshPlaylist() {
        Intent expandIntent =
            new Intent("com.brisarix.Radio234043.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                    Radio234043_PlaylistManager.class);

        Playlist.PlaylistBuilder builder =
            new Playlist.PlaylistBuilder(this);

        builder.path = PLAYLIST_RES_PATH;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio234043_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.brisarix.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio234043_track_files);
        expandIntent.putExtra("com.brisarix.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio234043_track_titles);
        expandIntent.putExtra("com.brisarix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio234043_track_descriptions);
        expandIntent.putExtra("com.brisarix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio234043_track_types);
        expandIntent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", "Radio234043_playlist.json");
        expandIntent.putExtra("com.brisarix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Installs the adapter once and later just swaps its playlist, restores the saved scroll
     * position, and runs the one-time auto-play when a service is bound.
     */
    private void updateList() {
        if (null == recyclerView) {
            return;
        }

        if (null == recyclerView.getAdapter()) {

            recyclerView.setAdapter(new PlaylistAdapter(
                this, this, this, playlist,
                R.layout.audio_list_row_radio234043));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)
                    recyclerView.getAdapter();

            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (null != prefs) {
            // The position comes from saveListState; 0 when nothing was saved.
            int position = prefs.getInt("listIndex", 0);

            if (null != layoutManager) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (null != playlist && null != audioService) {
            if (0 <= autoPlayTrack) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());

                // Auto-play starts only when the service is stopped or paused on a different
                // playlist; the index is cleared even when it did not play.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            } else {
                // With neither auto-play request, autoPlayPending stays as it is.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * The saved preference wins; without it the current playlist's mode, then the service's, then
     * SEQUENTIAL is used. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String name = getSharedPreferences("com.brisarix.AudioActivity", MODE_PRIVATE)
                .getString("PLAYLIST_MODE", null);
        if (null != name) {
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        if (null == shuffleMode) {
            if (null != playlist) {
                shuffleMode = playlist.shuffleMode;
            } else if (null != audioService) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row (0 when none is) and, if there is a playlist, its playback
     * state and current index.
     */
    private void saveListState() {
        if (null != layoutManager) {
            int position =
                layoutManager.findFirstCompletelyVisibleItemPosition();

            if (RecyclerView.NO_POSITION == position) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();

                if (null != editor) {
                    editor.putInt("listIndex", position);

                    if (null != playlist) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds a playlist equivalent to ours, by isSameAs.
     */
    private boolean isPlayingPlaylist() {
        return null != audioService && null != playlist &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean success = true;

        // Before Android M no runtime grant exists for system settings, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            success = Settings.System.canWrite(this);
        }

        return success;
    }

    private boolean isPhoneCapable() {
        boolean success = true;
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(
                        Context.TELEPHONY_SERVICE);

        // Without a TelephonyManager the device is assumed to have a phone.
        if (null != telephonyManager) {
            success = TelephonyManager.PHONE_TYPE_NONE !=
                    telephonyManager.getPhoneType();
        }

        return success;
    }

    /**
     * Expands the refresh action when the menu item exists; otherwise marks the spinner to start
     * once onCreateOptionsMenu finds it.
     */
    private void startRefreshAnimation() {
        boolean startProgress = false;

        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(
                    refreshMenuItem);
        } else {
            startProgress = true;
        }

        startProgressWhenReady = startProgress;
    }

    private void stopRefreshAnimation() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(
                    refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service plays our playlist: shows title and position, starts the progress
     * loop after one second while playing, and sets the play/pause buttons.
     */
    private void updatePlaybackUi() {
        if (null != audioService && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (null == titleText) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int seekPos = audioService.getPosition();

                if (-1 != seekPos) {
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying() && null != timeText) {
                    timeText.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Passes the playlist to the manager through setCurrentPlaylist and then starts a SAVE of the
     * JSON file; that order matters, as the service reads the current playlist.
     */
    private void savePlaylist() {
        Intent saveIntent =
            new Intent("com.brisarix.Radio234043.PlaylistManager.action.SAVE",
                null, this, Radio234043_PlaylistManager.class);

        saveIntent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", "Radio234043_playlist.json");
        Radio234043_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
}
