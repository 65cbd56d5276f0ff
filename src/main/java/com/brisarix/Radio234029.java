/*
 * Shows one radio station's playlist in a RecyclerView with play, pause and stop controls, and
 * drives playback through a bound AudioService and cache state through a bound AudioCacheService.
 * onStart binds both services and registers local broadcast receivers: the audio receiver mirrors
 * state, position, title and error broadcasts into the control bar, and the playlist-manager
 * receiver swaps in loaded or expanded playlists and hands them to the audio service. The playlist
 * is built straight from resource arrays or, when expandable, loaded, expanded and saved as a JSON
 * file through the playlist-manager service, with progress shown on the refresh action.
 * Context-menu and options-menu items set tracks as system sounds after permission checks, share
 * text, open a track-info dialog fed by background tasks, and manage downloads. Each service
 * connection starts a CacheSyncTask that reconciles cache records with files on disk and with
 * playback state; onStop saves, cancels, unbinds and unregisters.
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
import android.support.v4.view.MenuItemCompat;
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

public class Radio234029 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Receives broadcasts from the audio service through the LocalBroadcastManager registration
     * made in onStart and mirrors them into the title, elapsed-time text, seek bar and play/pause
     * buttons. One instance exists between onStart and onStop; onStop unregisters it and nulls the
     * field, so a fresh one is built on the next start.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingCurrentPlaylist is false when no service is bound, when no playlist is
            // loaded, or when the service holds a list that is not isSameAs this one. In all three
            // cases every action below is ignored, so playback of another list never moves this
            // screen's controls.
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.brisarix.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.brisarix.extra.STATE");
                intent.getIntExtra("com.brisarix.extra.PLAYER_TYPE", 0);
                // A state name that is not an AudioService.PlaybackState constant makes valueOf
                // throw IllegalArgumentException, and a missing extra passes null, which makes
                // valueOf throw NullPointerException; the service must always send a valid
                // constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // A new track is loading: the title is taken from the service, the pause
                    // button is shown, any blinking of the time text is stopped with the text
                    // forced visible, and both seek bar and time text are reset to the start.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // Paused keeps the current position on screen but shows the play button and
                    // starts blinkTimer, whose ticks toggle the time text between visible and
                    // invisible until another state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    // syncPlaybackUi refreshes the elapsed time and schedules progressUpdater. The
                    // blink is then stopped and the time text forced visible, because a preceding
                    // pause may have left it on an invisible tick.
                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // onStop nulls seekBar, so it is looked up again by id here before being
                    // reset. The title is cleared only when it currently shows something other
                    // than the no-track string; a title that already reads no-track is kept.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }
                // After any state change all rows are redrawn. recyclerView is dereferenced
                // without a check, so this receiver relies on onCreate having found R.id.recycler.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.brisarix.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.brisarix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.brisarix.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.brisarix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.brisarix.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.brisarix.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.brisarix.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.brisarix.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Handles results of LOAD, EXPAND and SAVE requests sent to the playlist-manager service. The
     * resulting list is never carried in the intent; it is read from
     * Radio234029_PlaylistManager.getCurrentPlaylist, so a null there leaves the current list
     * untouched.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brisarix.Radio234029.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // switchService is computed before the playlist field is replaced. It is true when
                // the service has no list or holds a list isSameAs the old one, so a service busy
                // with a different list keeps it. Example: service holding another station's list
                // gives false, and the new list is only shown here.
                boolean switchService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    switchService = (servicePlaylist == null || servicePlaylist.isSameAs(playlist));
                }
                // Repeat is reset to OFF on every load, while shuffle goes through
                // getPlaylistMode, so a shuffle choice saved in preferences survives a reload.
                Playlist.RepeatMode previousRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode previousShuffle = getPlaylistMode();
                Playlist newPlaylist = Radio234029_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = previousRepeat;
                    playlist.shuffleMode = previousShuffle;
                    // syncServicePlaylist runs before updateList so that, when the service holds a
                    // matching list, its current track index and playback state are copied onto
                    // the new list before the rows are drawn from it.
                    syncServicePlaylist(playlist);
                    updateList();
                    savePlaylist();
                    // switchService can only be true when audioService was non-null when it was
                    // computed, which is what makes the unguarded calls here valid.
                    if (switchService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    // If the service is paused on this same list, the time text resumes blinking
                    // after the reload, matching what the Paused broadcast would have started.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.brisarix.Radio234029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no list was loaded, an expansion from the resource
                // arrays is requested instead, which also shows progress on the refresh action
                // until PLAYLIST_EXPANDED or an ERROR arrives.
                expandPlaylist();
            } else if ("com.brisarix.Radio234029.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean switchService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    switchService = (servicePlaylist == null || servicePlaylist.isSameAs(playlist));
                }
                Playlist.RepeatMode previousRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode previousShuffle = getPlaylistMode();
                Playlist newPlaylist = Radio234029_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = previousRepeat;
                    playlist.shuffleMode = previousShuffle;
                    syncServicePlaylist(playlist);
                    updateList();
                    if (switchService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("com.brisarix.Radio234029.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.brisarix.Radio234029.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs work here, collapsing the refresh action. A missing
                // status extra is ignored; a status name outside PlaylistStatus would make valueOf
                // throw.
                String statusName = intent.getStringExtra("com.brisarix.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus error = PlaylistStatus.valueOf(statusName);
                    switch (error) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brisarix.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.brisarix.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Runs on a background thread to bring each playlist item's cache record in line with the
     * files on disk and with the audio service's current playback state, then redraws the list on
     * the UI thread if any record changed. The activity field must be set before execute, as
     * syncCache does; syncCache and onStop cancel it, and the loops check isCancelled on each
     * item.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio234029 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Nothing is reconciled until the cache service has connected; without it the task
            // returns false and no redraw follows.
            if (activity.playlist != null && activity.audioCacheService != null) {
                int itemCount = activity.playlist.size();
                CacheItem item;
                String key;
                boolean notMissing;
                // Both preferences are read once per run, so a change made while the loop runs
                // takes effect on the next sync.
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean queueDownloads = CachePreferences.isAutoDownloadEnabled();
                // With a bound playback service, records are also matched against the item the
                // service is currently on; without one, only the file checks in the second loop
                // run.
                if (activity.audioService != null) {

                    // When the service holds a different list, sameList is false and streamingItem
                    // is AudioItem.empty(); the PLAYING/STREAMING downgrade below then applies to
                    // every such record, and the status marking at the end of the loop is skipped
                    // because it requires sameList.
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem streamingItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String address = audioItem.uri;
                            boolean isStreamingItem = audioItem.matches(streamingItem);
                            // Items without a cache record skip the file reconciliation and
                            // download queueing but can still receive a playback status at the end
                            // of the loop.
                            if (activity.audioCacheService.containsItem(address)) {
                                item = activity.audioCacheService.getItem(address);
                                // A record flagged downloaded is kept only if caching is enabled
                                // and its file name is non-null, non-empty and names an existing
                                // file at getFilePath; otherwise the flag is cleared and a change
                                // is counted. Example: caching disabled leaves notMissing false,
                                // so every downloaded flag is reset.
                                if (item.downloaded) {
                                    notMissing = false;
                                    if (cacheEnabled) {
                                        key = item.fileName;
                                        boolean exists = activity.audioCacheService != null;
                                        if (exists) {
                                            exists &= key != null;
                                            if (exists) {
                                                exists &= key.length() > 0;
                                                if (exists) {
                                                    File f = new File(activity.audioCacheService.getFilePath(key));
                                                    exists &= f.exists();
                                                }
                                            }
                                        }
                                        notMissing = exists;
                                    }
                                    if (!notMissing) {
                                        activity.audioCacheService.setDownloaded(address, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    notMissing = false;
                                    if (cacheEnabled) {
                                        key = item.fileName;
                                        boolean exists = activity.audioCacheService != null;
                                        if (exists) {
                                            exists &= key != null;
                                            if (exists) {
                                                exists &= key.length() > 0;
                                                if (exists) {
                                                    File f = new File(activity.audioCacheService.getFilePath(key));
                                                    exists &= f.exists();
                                                }
                                            }
                                        }
                                        notMissing = exists;
                                    }
                                    if (notMissing) {
                                        activity.audioCacheService.setDownloaded(address, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(address, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // QUEUED records start downloading only when auto-download is
                                // enabled and the item is downloadable and not a live stream;
                                // other QUEUED records stay queued.
                                if (item.state == CacheItem.CacheState.QUEUED && queueDownloads) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        activity.audioCacheService.download(audioItem.uri);
                                } else {
                                    // A record still marked PLAYING or STREAMING that is not the
                                    // service's current item of this same list is set to STOPPED,
                                    // so only one row can carry a live playback status after a
                                    // sync.
                                    if (item.state == CacheItem.CacheState.PLAYING || item.state == CacheItem.CacheState.STREAMING) {
                                        if (!isStreamingItem
                                                || !sameList) {
                                            activity.audioCacheService.setItemStatus(address, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // From here the key is the item URI, the same key the cache service
                            // methods above take as address; the file name read earlier is a
                            // different field of the record.
                            key = address;
                            // The service's current item of this list gets STREAMING or PLAYING
                            // while it plays, depending on isStreaming, and PAUSED while paused.
                            // In any other state the continue skips counting a change for this
                            // item.
                            if (sameList && isStreamingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {

                    // Without a playback service no playback statuses are touched. In this loop
                    // the DOWNLOADED repair counts as a change before the file check, with the
                    // same outcome as the first loop.
                    String address;
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            address = audioItem.uri;
                            if (activity.audioCacheService.containsItem(address)) {
                                item = activity.audioCacheService.getItem(address);
                                if (item.downloaded) {
                                    notMissing = false;
                                    if (cacheEnabled) {
                                        key = item.fileName;
                                        boolean exists = activity.audioCacheService != null;
                                        if (exists) {
                                            exists &= key != null;
                                            if (exists) {
                                                exists &= key.length() > 0;
                                                if (exists) {
                                                    File f = new File(activity.audioCacheService.getFilePath(key));
                                                    exists &= f.exists();
                                                }
                                            }
                                        }
                                        notMissing = exists;
                                    }
                                    if (!notMissing) {
                                        activity.audioCacheService.setDownloaded(address, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    changed = true;
                                    notMissing = false;
                                    if (cacheEnabled) {
                                        key = item.fileName;
                                        boolean exists = activity.audioCacheService != null;
                                        if (exists) {
                                            exists &= key != null;
                                            if (exists) {
                                                exists &= key.length() > 0;
                                                if (exists) {
                                                    File f = new File(activity.audioCacheService.getFilePath(key));
                                                    exists &= f.exists();
                                                }
                                            }
                                        }
                                        notMissing = exists;
                                    }
                                    if (notMissing) {
                                        activity.audioCacheService.setDownloaded(address, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(address, CacheItem.CacheState.NONE);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The boxed result reaches onPostExecute on the UI thread, where only true triggers a
            // redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when this run reported a change and the task was not
            // cancelled; a newer syncCache call cancels the older task first, so its result is not
            // applied.
            if (!isCancelled()) {
                Boolean changed = (Boolean) result;
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Bundle key for the title text, written in onSaveInstanceState and restored through
     * setTrackTitle in onCreate.
     */
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Key in the activity's private preferences for the index of the top fully visible row,
     * written by saveListPosition and read back by updateList to restore the scroll position.
     */
    private static final String LIST_INDEX = "listIndex";
    private static boolean enabled = true;

    /**
     * Static helper shared by all instances; in this class it is used for the parent-reachability
     * check.
     */
    private static AndromoActivity.AndromoPreferences andromoPreferences = new AndromoActivity.AndromoPreferences();

    /**
     * Station id used for the share text fallback; -1 means it has not been looked up yet, and
     * onCreate fills it from StationNames.
     */
    int stationId = -1;
    /**
     * Scroll offset of the track-info dialog's scroll view, saved in onSaveInstanceState while the
     * dialog is shown and reapplied after layout in onPrepareDialog; reset to 0 whenever new info
     * is shown.
     */
    int trackInfoScrollY;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle. It is also compared with the no-track string to decide
     * whether to blank the title, and is saved across recreation.
     */
    private String statusText;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private boolean cacheBound;
    /**
     * At most one sync task is tracked; syncCache cancels the previous one before starting
     * another, and onStop cancels and drops the current one.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState reads the scroll offset from it.
     */
    private android.view.View trackInfoView;
    /**
     * Values shown by the track-info dialog 2. They are written by showTrackInfo or the tag
     * callback before showDialog(2), and saved in the instance state so the dialog can be refilled
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for progress dialog 3. Non-null means a fetch is
     * pending; it is parceled into the saved state, and onCreate treats its presence as a fetch in
     * progress.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task; cancelled when progress dialog 3 is cancelled and in onDestroy, and
     * cleared once its result is shown.
     */
    BackgroundTask trackInfoTask;

    /**
     * True when the resource arrays describe an expandable playlist. It decides between loading
     * from the JSON file and building in place in onCreate, whether onStop saves, and whether
     * onRestart refreshes ads.
     */
    private boolean playlistExpandable;

    /**
     * True only on a fresh launch that did not come from the notification; cleared once a play
     * attempt for it has been considered in updateList or onServiceConnected.
     */
    private boolean autoPlayOnStart;

    private boolean retainingConfig;
    /**
     * Refresh action from the options menu; null until the menu is built and whenever
     * needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress must be shown once the refresh item exists, because an
     * expansion can start before onCreateOptionsMenu runs.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while track-info dialog 2 is meant to be up; cleared by its OK button or by cancelling
     * it, and saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * The list shown in the RecyclerView. Loads and expansions replace it, and onServiceConnected
     * replaces it with the service's own list object when the two are isSameAs.
     */
    private Playlist playlist;
    private Playlist.PlaylistLoader pendingTask;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The set-as request code (1 ringtone, 2 notification, 3 alarm) and the row waiting for a
     * permission answer; both are -1 when nothing is pending, and every permission path resets
     * them.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;

    /**
     * Created lazily by showToast and reused for every message it shows.
     */
    private Toast toast;

    /**
     * Tint for the control-bar icons and text; the constructor's starting value is replaced when
     * applyToolbarColor runs in onCreate, and the accent colour starts equal to it.
     */
    private int themeColor;
    private int themeAccentColor;
    /**
     * serviceBound is set by the connection callback; bindRequested stops onStart and playTrack
     * from binding again while a bind is still connecting. onStop clears both after unbinding.
     */
    private boolean serviceBound;
    private boolean bindRequested;

    /**
     * Context-menu feature switches; the constructor enables only sharing, so the three sound
     * entries stay hidden unless these are set elsewhere.
     */
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareEnabled;
    private boolean shareVisible;
    /**
     * Visibility that the next blink tick applies to the time text; each tick flips it.
     */
    private boolean blinkVisible;

    /**
     * Created in the constructor, so it posts to the thread that built the activity; track-info
     * code uses it to run dialog changes there.
     */
    private final Handler handler;

    /**
     * Rotation of the default display recorded in onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * Track index from the AutoPlayTrack intent extra; -1 means none, and it is reset to -1 once
     * it has been handled.
     */
    private int autoPlayTrack;

    /**
     * URI of the last live stream whose stats came back null or empty; while it matches, the
     * track-info dialog skips fetching stats for that URI. Saved across recreation.
     */
    volatile String lastBadHtml;

    /**
     * Only field defaults are set here; views are attached in onCreate and services in onStart.
     */
    public Radio234029() {
        super();
        stationId = -1;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        playbackMode = PlaybackMode.STREAM;
        toast = null;
        themeColor = -536870913;
        themeAccentColor = themeColor;
        shareEnabled = true;
        shareVisible = true;
        blinkVisible = false;
        serviceBound = false;
        bindRequested = false;
        ringtoneEnabled = false;
        notificationSoundEnabled = false;
        alarmSoundEnabled = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
    }

    /**
     * Tints the control bar. A colour of -1 means take the text colour of the toolbar theme,
     * leaving themeColor unchanged if the theme attribute resolves to 0; any other value is used
     * directly. The accent colour is then derived from the toolbar theme, or equals themeColor
     * when there is none. onCreate calls it with -1, and onToolbarSwatchReady with the swatch text
     * colour.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = themeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            themeColor = color;
        }
        themeAccentColor = themeColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarTheme), themeColor);
        }
        // Views are looked up by id on each call instead of using the cached button and text
        // fields, so tinting works before those fields are set.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTextView = (TextView) findViewById(R.id.track_title);
        if (trackTextView != null)
            trackTextView.setTextColor(themeColor);
        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null)
            timeTextView.setTextColor(themeColor);
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Builds share text as title followed by whichever of artist, album and year are non-empty in
     * parentheses, then the URI when the item allows sharing it, all wrapped in the listening_to
     * string. Example: title Song, artist A, no album, year 1999 gives Song (A, 1999). Without a
     * title only the URI is used, and a null item passes an empty argument to the format string.
     */
    private String buildTrackTitle(AudioItem item) {
        String statusText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean haveArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean haveAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean haveYear = (trackYear != null && trackYear.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    trackTitle += " (";
                    if (haveArtist) {
                        trackTitle += trackArtist;
                        if (haveAlbum)
                            trackTitle += ", " + trackAlbum;
                        if (haveYear)
                            trackTitle += ", " + trackYear;
                    } else {
                        if (haveAlbum) {
                            trackTitle += trackAlbum;
                            if (haveYear)
                                trackTitle += ", " + trackYear;
                        } else if (haveYear) {
                            trackTitle += trackYear;
                        }
                    }
                    trackTitle += ")";
                }
                if (item.shouldShareUri()) {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += item.uri;
                }
                statusText = trackTitle;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    statusText = item.uri;
            }
        }
        return getString(R.string.listening_to, statusText);
    }

    /**
     * Publishes a playlist carrying only path, modes and id as the manager's current playlist,
     * then asks the manager service to expand it from the four resource arrays and save the result
     * to the JSON file. The outcome arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver, which hides the progress shown here.
     */
    private void expandPlaylist() {
        Intent refreshIntent = new Intent("com.brisarix.Radio234029.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio234029_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio234029/radio_playlist_804846_516441_234029";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist overviewPlaylist = builder.build();
        Radio234029_PlaylistManager.setCurrentPlaylist(overviewPlaylist);
        refreshIntent.putExtra("com.brisarix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio234029_track_files);
        refreshIntent.putExtra("com.brisarix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio234029_track_titles);
        refreshIntent.putExtra("com.brisarix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio234029_track_descriptions);
        refreshIntent.putExtra("com.brisarix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio234029_track_types);
        refreshIntent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", "Radio234029_playlist.json");
        refreshIntent.putExtra("com.brisarix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);
        showRefreshProgress();
    }

    /**
     * Resolves the shuffle mode in priority order: the saved PLAYLIST_MODE preference, then the
     * current playlist, then the service, then SEQUENTIAL. A stored name that is not a ShuffleMode
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.brisarix.AudioActivity", Context.MODE_PRIVATE);
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of NONE returns
     * false, which hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            return true;
        return false;

    }

    /**
     * True when the URI differs from the last one that produced empty stats; a null URI is never
     * treated as new.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Checks only that a service is bound and holds a list isSameAs this one; the service's
     * playback state is not consulted.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Lower-cases the activity type and appends _event, giving radio_event.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws
     * IllegalArgumentException, so callers must pass one of those constants.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Collapses the refresh action view and clears startProgressWhenReady, so a later
     * onCreateOptionsMenu does not expand it again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Records the request so the permission callbacks can finish it. With storage write already
     * granted, the sound is set at once; otherwise, when the platform says a rationale should be
     * shown, a confirm dialog comes first, else the permission is requested directly. The
     * permission request code is the set-as code itself, which onRequestPermissionsResult maps
     * back to a sound type.
     */
    private void requestSetAs(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        boolean granted = (ContextCompat.checkSelfPermission(Radio234029.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
        if (!granted) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio234029.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // The negative button shares this listener, so any button other
                                // than OK drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio234029.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Radio234029.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Granted path: codes 1, 2 and 3 map to ringtone, notification and alarm. The pending
            // fields are cleared here because no permission callback will follow.
            switch (requestCode) {
                case 1:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * On API 23 and later, setting a system sound also needs the WRITE_SETTINGS grant, which is
     * given on a system screen. OK opens that screen for this package with request code 50, and
     * onActivityResult resumes through requestSetAs only if the grant is now present; any other
     * answer drops the request.
     */
    private void requestWriteSettingsAndSet(final int requestCode, final int trackIndex) {
        // show dialog
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.brisarix"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The manager's current-playlist slot is set to this list before the SAVE request is started;
     * the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.brisarix.Radio234029.PlaylistManager.action.SAVE", null, this, Radio234029_PlaylistManager.class);
        saveIntent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", "Radio234029_playlist.json");
        Radio234029_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Applies the mode to the current list and to the service's list, persists it under
     * PLAYLIST_MODE so getPlaylistMode and later loads use it, and shows the message when one is
     * given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        // This local shadows the playlist field and refers to the service's list, which may be the
        // same object as the field.
        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null)
            playlist.shuffleMode = mode;
        SharedPreferences prefs = getSharedPreferences("com.brisarix.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }


    /**
     * Sets repeat on the service and on the current list, persists it under REPEAT_MODE, and shows
     * the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getSharedPreferences("com.brisarix.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Caches the time view on first use; if no view with that id exists the text is dropped
     * silently.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with a non-null item,
     * not a live stream, and telephony when the type is ringtone. The first failure shows a toast
     * and returns; otherwise SetRingtoneService receives the item, the playlist folder and the
     * type, and its result comes back as a local broadcast.
     */
    private void setTrackAs(int playlistIndex, int type) {
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(playlistIndex))
                item = playlist.getItem(playlistIndex);
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                startService(new Intent(this, SetRingtoneService.class)
                        .putExtra("com.brisarix.SetRingtoneService.AUDIO_ITEM", item)
                        .putExtra("com.brisarix.SetRingtoneService.AUDIO_FOLDER", playlist.folder)
                        .putExtra("com.brisarix.SetRingtoneService.RINGTONE_TYPE", type));
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text still reaches the saved
     * instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * The same listener handles both OK and Cancel; callers branch on BUTTON_POSITIVE, and the
     * separate cancel listener covers back-press or outside dismissal.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * When the menu is not built yet, the request is remembered and onCreateOptionsMenu expands
     * the refresh action once it exists.
     */
    private void showRefreshProgress() {
        boolean waitForAction = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            waitForAction = false;
        }
        startProgressWhenReady = waitForAction;
    }

    /**
     * Null or empty text shows nothing; otherwise the one lazily created Toast gets the new text
     * and is shown.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Fills the track-info fields for an item (with stream stats when available), removes progress
     * dialog 3 and opens dialog 2. Task and item are cleared first so the fetch counts as
     * finished; the dialog changes themselves are posted to the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats stats) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // With real stats the title gets the stream's song title after a blank line,
                    // and a status block lists online state, current and unique listeners, peak,
                    // maximum and bitrate. Example: item Radio One with song Tune gives Radio One,
                    // a blank line, then Tune. Null or empty stats leave only the item title and
                    // no status block.
                    if (stats != null && stats != StreamStats.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = (stats.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + stats.getSongTitle() : item.title);
                        String listenerInfo = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        listenerInfo += lineSeparator + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                        listenerInfo += lineSeparator + getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        listenerInfo += lineSeparator + getString(R.string.metadata_max_listeners, stats.maxListeners);
                        listenerInfo += lineSeparator + getString(R.string.metadata_bitrate, stats.bitrate);
                        trackInfoShoutcast = listenerInfo;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always empty on this path, so onPrepareDialog
                    // hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
    }

    // Hands the given playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newestPlaylist) {
        // When the service's list differs from the playlist field by equals but is isSameAs the
        // new list, the service's current track is carried into newestPlaylist: its recorded index
        // if that still points at the playing item, otherwise a search by item, then by URI. A
        // service list that is not isSameAs the new one returns here without handing the new list
        // over.
        if (audioService != null && newestPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newestPlaylist))
                        return;
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // try searching for the item
                        AudioItem item = audioService.getCurrentItem();
                        trackIndex = -1;
                        if (item != null) {
                            trackIndex = newestPlaylist.indexOf(item);
                            if (trackIndex == -1)
                                trackIndex = newestPlaylist.indexOfUri(item.uri);
                        }
                    }
                    if (newestPlaylist.isValidIndex(trackIndex))
                        newestPlaylist.setCurrentIndex(trackIndex);
                }
                // The service's playback state is copied onto the new list, which saveListPosition
                // later persists.
                newestPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached whenever a service is bound and the new list is non-null, including when the
            // service had no list; playerType 3 is the value this activity sets each time it hands
            // the service a list.
            audioService.setPlaylist(newestPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Refreshes title, elapsed time and play/pause buttons from the service, but only when it
     * holds this list. The title is pulled from the service only while no title view is cached,
     * and the one-second progressUpdater is scheduled only while playing and only when a time view
     * is cached.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                // getPosition returning -1 means no position is known, shown as 0:00.
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null)
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Creates the adapter on first call or swaps its playlist, restores the saved top row, then
     * decides auto-play: an AutoPlayTrack index takes precedence over autoPlayOnStart, and either
     * plays only when the service is stopped, or paused on a different list. Example: service
     * paused on this same list means no play, but autoPlayTrack is still reset. Without a bound
     * service nothing is decided here; onServiceConnected applies the same rule.
     */
    private void updateList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio234029));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Below API 23 no runtime grant is needed to write system settings, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Pause is shown instead of play only when playing is requested and the service holds this
     * list. Example: the service plays another list, so play stays visible even for a playing
     * state.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean stayPlaying = playing;
        if (stayPlaying)
            stayPlaying = isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (stayPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (stayPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Marks position as current, hands the whole list to the service and starts the play action
     * with TRACK_INDEX. trackTitleView is dropped so syncPlaybackUi pulls the new now-playing
     * title. If the service is not bound, the same intent is used to bind and the connection
     * callback refreshes the UI. Nothing happens when the adapter has no item at position or no
     * service reference exists; recyclerView must be set.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.brisarix.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id the row; onContextItemSelected reads them
     * back. Track info (group 6) is offered only for a non-null item, ringtone (1) also needs
     * telephony, and each sound or share entry needs its feature switch.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio234029_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isParentReachable() {
        return andromoPreferences.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * Request code 50 is the return from the WRITE_SETTINGS screen. The grant is checked directly
     * rather than through resultCode; if present, the pending request is replayed through
     * requestSetAs, which may still ask for the storage permission, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestSetAs(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Play hands the current list to the service and starts at its current index; pause and stop
     * only send their actions when a service reference exists. Previous and next go through the
     * service when it holds this list; otherwise they only move this list's current index and
     * redraw, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this,
                        audioService.getClass());
                int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.brisarix.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.brisarix.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // The early return skips the redraw because the service's TRACK or STATE broadcasts
            // update the list afterwards.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this,
                        audioService.getClass());
                startService(intent);
                return;
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this,
                        audioService.getClass());
                startService(intent);
                return;
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF; a null playlist or null mode
            // counts as OFF.
            Playlist.RepeatMode currentRepeat = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (currentRepeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The item id is the playlist index and the group id the action, as set in onCreateTrackMenu;
     * an id of -1 or an unknown group goes to the base class. Groups 11 to 19 are not added by
     * onCreateTrackMenu but are handled here by the same index convention.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int playlistIndex = menuItem.getItemId();
        if (playlistIndex != -1) {
            switch (menuItem.getGroupId()) {
                // Each sound group is gated by its feature switch. Without WRITE_SETTINGS the
                // system screen comes first; with it, requestSetAs handles the storage permission.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            requestSetAs(1, playlistIndex);
                        else
                            requestWriteSettingsAndSet(1, playlistIndex);
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings())
                            requestSetAs(2, playlistIndex);
                        else
                            requestWriteSettingsAndSet(2, playlistIndex);
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings())
                            requestSetAs(3, playlistIndex);
                        else
                            requestWriteSettingsAndSet(3, playlistIndex);
                    }
                    break;
                // Share text comes from buildTrackTitle; an empty result falls back to
                // listening_to with the station name. A missing playlist or item shows a toast and
                // starts nothing.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(playlistIndex);
                            if (item != null) {
                                String trackTitle = buildTrackTitle(item);
                                if (trackTitle.length() == 0)
                                    trackTitle = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                // Stores the item and opens progress dialog 3; onPrepareDialog for that dialog
                // starts the fetch for trackInfoItem.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(playlistIndex);
                        if (item != null) {
                            item.type.isLiveStream();
                            trackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Download, then play: the play action is wrapped in a PendingIntent carrying the
                // row index, player type, playlist id, manager prefix, title and a second
                // PendingIntent that loads the saved JSON playlist. Each PendingIntent gets a
                // fresh IdGenerator request code so they are not matched to one another. The
                // download goes through the bound cache service or, if unbound, through a DOWNLOAD
                // intent with AUTOPLAY set.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(playlistIndex);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            String title = item.title;
                            Intent playIntent = new Intent("com.brisarix.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.brisarix.extra.TRACK_INDEX", playlistIndex);
                            playIntent.putExtra("com.brisarix.extra.PLAYER_TYPE", 3);
                            if (playlist != null)
                                playIntent.putExtra("com.brisarix.extra.PLAYLIST_ID", playlist.id);
                            playIntent.putExtra("com.brisarix.extra.PLAYLIST_MANAGER_PREFIX", Radio234029_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.brisarix.extra.TITLE", title);
                            Intent loadIntent = Radio234029_PlaylistManager.createLoadIntent(this, "Radio234029_playlist.json");
                            playIntent.putExtra("com.brisarix.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (service != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(item.uri, false, true, service);
                                } else {
                                    Intent downloadIntent = new Intent("com.brisarix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.brisarix.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.brisarix.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.brisarix.extra.AUTOPLAY_INTENT", service);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download without playback; live streams and non-downloadable items are skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(playlistIndex);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.brisarix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.brisarix.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.brisarix.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(playlistIndex);
                        if (item != null)
                            audioCacheService.cancelDownload(item.uri);
                    }
                    break;
                // Both groups simply play the row.
                case 14:
                case 15:
                    playTrack(playlistIndex);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the service's current item of this same
                // list.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Resets the saved progress of the row to 0, stopping playback first if the row is
                // the service's current item of this list. The list is redrawn only when one of
                // the two branches ran.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean removed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(playlistIndex), 0);
                            removed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(playlistIndex), 0);
                            removed = true;
                        }
                        if (removed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached copy through the bound cache service or, when unbound,
                // through a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(playlistIndex);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.brisarix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.brisarix.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }
        // Every handled group reports the item as consumed, even when a guard inside it skipped
        // the action.
        return true;
    }

    /**
     * Builds the controls and list, restores saved dialog and refresh state, reads the auto-play
     * extras, then gets the playlist: an expandable list is requested from the manager service, a
     * plain one is built from resources at once, and a load already in progress is left to finish.
     * Services are not touched here; onStart binds them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio234029_activity_title);
        // The control bar is inflated from a stub; setInflatedId with NO_ID keeps the inflated
        // layout's own id, and the stub is hidden if inflation returns null.
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null)
                viewStub.setVisibility(View.GONE);
        }
        // All three buttons use this activity as click listener; onClick dispatches on the view
        // id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        // recyclerView must be found here, because later code dereferences it without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1)
            stationId = StationNames.getStationId(this);
        boolean gettingTrackInfo = false;
        // A saved trackInfoItem means a fetch was pending, which also counts as getting track
        // info; both flags affect the playlist load age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_VISIBLE);
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        boolean wasNotificationClicked = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            wasNotificationClicked = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play applies only on a fresh launch, not after recreation and not when opened from
        // the playback notification.
        autoPlayOnStart = (savedInstanceState == null && !wasNotificationClicked);
        // If the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the list.
        boolean playlistLoadingOrExpanding = Radio234029_PlaylistManager.isLoading(this);
        if (!playlistLoadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio234029_track_types, R.array.Radio234029_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The load is allowed a maximum age of one day normally, and 0 while the
                // track-info dialog is shown or being fetched; the manager receives the value as
                // MAX_AGE_MILLISECS.
                long maxAgeMillis = (!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                Intent loadIntent = new Intent("com.brisarix.Radio234029.PlaylistManager.action.LOAD", null, this, Radio234029_PlaylistManager.class);
                loadIntent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", "Radio234029_playlist.json");
                loadIntent.putExtra("com.brisarix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(loadIntent);
            } else {
                // A non-expandable list is built directly from the four resource arrays and shown
                // at once, with no manager service involved.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio234029/radio_playlist_804846_516441_234029";
                builder = builder.fromResources(this, R.array.Radio234029_track_files, R.array.Radio234029_track_titles, R.array.Radio234029_track_descriptions, R.array.Radio234029_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                updateList();
            }
        } else {
            // After recreation the saved expandable and refresh flags are kept; on a fresh start
            // they are recomputed. An expansion in progress shows refresh progress, deferred if
            // the menu is not built yet.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio234029_track_types, R.array.Radio234029_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio234029_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the current display rotation; a null display leaves -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows track info and clears showingTrackInfo on OK or cancel; dialog 3 is an
     * indeterminate progress dialog whose cancel stops a running fetch and forgets the pending
     * item. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // cancel task
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
        }
        return dialog;
    }


    /**
     * The share item is shown as an action when room allows, or removed when hidden. The refresh
     * item is kept only when needRefreshAction is set, and a deferred progress request is applied
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    int shareResId = R.drawable.ic_share_black_24dp;
                    shareMenuItem.setIcon(shareResId);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is captured here so showRefreshProgress and hideRefreshProgress can
        // expand and collapse it later.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * Cancels a running metadata task and drops the service reference before the base class tears
     * down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }


    /**
     * Handles options items; anything left unhandled is passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        int menuItemId = menuItem.getItemId();
        switch (menuItemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share: {
                // Without a current track in the service, the list's current item is shared; with
                // one, the service's now-playing text is used unless empty or the no-track string,
                // and the item URI is appended when allowed. Empty text falls back to the station
                // name.
                String trackTitle = "";
                if (audioService == null || !audioService.hasCurrentTrack()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackTitle = buildTrackTitle(playlist.getCurrentItem());
                    }
                } else {
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track)))
                        trackTitle = "";
                    else
                        trackTitle = getString(R.string.listening_to, trackTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (trackTitle.length() > 0)
                            trackTitle += " ";
                        trackTitle += currentItem.uri;
                    }
                }
                if (trackTitle.length() == 0)
                    trackTitle += getString(R.string.listening_to, StationNames.getStationName(this, stationId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);
                handled = true;
                break;
            }
            // The list position is saved before expansion so updateList can restore it when the
            // expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Both shuffle items leave handled false, so the base class also receives them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem))
                handled = true;
        }
        return handled;
    }


    /**
     * Saves the top row and current track on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }


    /**
     * Fills dialog 2 from the track-info fields, or starts the fetch behind progress dialog 3.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2:
                // Each optional section (artist, album, year, stream stats, description) has a
                // heading, a rule and a text view, all hidden when its value is null or empty; a
                // missing title shows the no-title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View rule = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (rule != null)
                            rule.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (rule != null)
                            rule.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    rule = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (rule != null)
                            rule.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (rule != null)
                            rule.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    rule = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (rule != null)
                            rule.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (rule != null)
                            rule.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    rule = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (rule != null)
                            rule.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (rule != null)
                            rule.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    rule = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (rule != null)
                            rule.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (rule != null)
                            rule.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // restore the saved scroll position once the view has been laid out
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            // Live streams fetch stream stats unless the URI already gave empty stats, in which
            // case dialog 2 opens at once without stats; other items read tags from the asset file
            // descriptor or from the URI. With no pending item the progress dialog is removed on
            // the next handler turn.
            case 3:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            MetadataFetchTask.LoadCallback notifier = new MetadataFetchTask.LoadCallback() {
                                @Override
                                public void onLoaded(StreamStats stats) {
                                    // Null or empty stats mark the URI so that the next request
                                    // for it skips the fetch.
                                    if (stats == null || stats == StreamStats.empty())
                                        lastBadHtml = item.uri;
                                    showTrackInfo(item, stats);
                                }

                                @Override
                                public void onError(String url, int code) {
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(notifier);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamStats.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        InfoCallback notifier = new InfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                String title = info != null ? info.title : null;
                                String artist = info != null ? info.artist : null;
                                String album = info != null ? info.album : null;
                                String year = info != null ? info.year : null;
                                // Task and item are cleared before showing dialog 2, so a later
                                // save no longer records a pending fetch. The tag title falls back
                                // to the item's title when empty.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                                trackInfoTitle = (title != null && title.length() > 0 ? title : item.title);
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        // Assets are opened through the asset manager's file descriptor; every
                        // other non-live item is read from its URI.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(notifier);
                            trackInfoTask = task;
                            try {
                                String assetName = item.uri;
                                // Asset names are relative to the playlist's folder when that
                                // folder is non-empty.
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder))
                                    assetName = folder + "/" + assetName;
                                task.execute(getAssets().openFd(assetName));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, StreamStats.empty());
                                        }
                                    });
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(notifier);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 map to ringtone, notification and alarm; a denial sets nothing. Other codes go
     * to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared in every case, including denials and other codes.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Ads are refreshed on restart only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable)
            AdManager.refresh();
    }

    /**
     * Bundle keys for track-info and refresh state, written in onSaveInstanceState and read in
     * onCreate.
     */
    private static final String TRACK_INFO_VISIBLE = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String LAST_BAD_HTML = "LastBad7Html";

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Flags that state is being retained across a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves pending fetch, track-info fields, refresh flags and title. The scroll offset is
     * written only while dialog 2 is shown, so onCreate otherwise restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null)
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(TRACK_INFO_VISIBLE, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service once, with bindRequested guarding against a second bind while
     * connecting, binds the cache service when not bound, then registers the three receivers. Each
     * receiver field is null exactly when unregistered, which onStop relies on. The final
     * syncPlaybackUi acts only if a service reference is already present.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent actionStartIntent = new Intent("com.brisarix.audio.action.START", null,
                    this,
                    AudioService.class);
            actionStartIntent.putExtra("com.brisarix.extra.PLAYER_TYPE", 3);
            bindService(actionStartIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Connecting the cache service triggers syncCache from its callback.
        if (!cacheBound)
            bindService(new Intent("com.brisarix.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brisarix.broadcast.STATE_CHANGED");
            filter.addAction("com.brisarix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brisarix.broadcast.POSITION_CHANGED");
            filter.addAction("com.brisarix.broadcast.TRACK_CHANGED");
            filter.addAction("com.brisarix.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brisarix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brisarix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brisarix.Radio234029.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brisarix.Radio234029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brisarix.Radio234029.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brisarix.Radio234029.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brisarix.Radio234029.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        syncPlaybackUi();
    }


    /**
     * Saves an expandable list unless a save is already running, cancels the cache sync, unbinds
     * both services, unregisters the receivers and drops cached views so they are looked up again
     * after restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saving here keeps the JSON file current with shuffle and list changes made while
        // visible.
        if (playlistExpandable && !Radio234029_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping these views makes setTrackTitle look them up again on next use.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the control-bar background unchanged; a text colour of -1 makes
     * applyToolbarColor fall back to the theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * No fully visible row gives -1, which is stored as 0. The playback state name and current
     * index are written in the same commit when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == -1)
                topIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, topIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * On connect, takes the service from the binder's serviceRef, refreshes controls, and resumes
     * blinking if paused on this list. It hands this list over when the service has none or an
     * empty one, and adopts the service's list object when isSameAs this one, so both share one
     * instance. Pending auto-play follows the same rule as updateList, then a cache sync starts.
     */
    private final ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            syncPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // A service holding a different non-empty list keeps it; this screen then shows its
            // own list while the service plays the other.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // An explicit AutoPlayTrack index plays unconditionally here, unlike the
                // stopped-or-paused check applied to autoPlayOnStart.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connect, records the cache service and points it at audio_cache.dat, then calls
     * mergeAndDelete with this activity's cache file before the first sync. Disconnect clears only
     * the bound flag and pendingTask.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // selectFile runs before mergeAndDelete and syncCache, so both act on the shared cache
            // file.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio234029_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Cancels any running sync before starting a new one, so only the latest result can trigger a
     * redraw.
     */
    private void syncCache() {
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Each tick flips the time text between visible and invisible; the Preparing, Playing and
     * Stopped broadcasts stop it and force the text visible.
     */
    private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every second while the service plays, through the seek bar when present
     * or else the time view, and stops once playback stops. A position of -1 shows 0:00 while the
     * seek bar receives -1.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
