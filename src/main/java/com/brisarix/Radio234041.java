/*
 * Runs a radio-station screen. It gets a playlist of stations, shows it in a RecyclerView, and
 * sends play, pause, stop, previous and next to a bound AudioService as start intents. onStart
 * binds the audio and cache services and registers three local broadcast receivers. onStop saves
 * an expandable playlist, cancels the cache sync, unbinds both services and unregisters the
 * receivers, so service-dependent code must cope with audioService or audioCacheService being
 * null. An expandable playlist comes from the playlist manager service, whose LOADED and EXPANDED
 * broadcasts replace the local list and push it into the service; any other playlist is built
 * directly from resource arrays. Track context menus show an info dialog filled by background
 * tasks, set system sounds after permission round trips, share text, or drive cache downloads and
 * playback.
 */
package com.brisarix;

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

public class Radio234041 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    /**
     * Ids for the managed dialogs. onCreateDialog builds each one once, and onPrepareDialog fills
     * it on every showDialog, so the two values must stay distinct.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids. onCreateTrackMenu adds each entry under one of these groups and puts
     * the row index in the item id; onContextItemSelected switches on the group and reads the
     * index back from the item id.
     */
    private static final int TRACK_RINGTONE_ID = 1;
    private static final int TRACK_NOTIFICATION_SOUND_ID = 2;
    private static final int TRACK_ALARM_SOUND_ID = 3;
    private static final int TRACK_SHARE_ID = 4;
    private static final int TRACK_INFO_ID = 6;

    /**
     * Request codes that also name the pending sound action. requestSetSound and
     * onRequestPermissionsResult map each one to its RingtoneManager type: ringtone, notification
     * or alarm.
     */
    private static final int RQS_SET_RINGTONE = 1;
    private static final int RQS_SET_NOTIFICATION = 2;
    private static final int RQS_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult checks for it before
     * retrying the pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of this activity shares one helper; only isParentReachable uses
     * it.
     */
    private static AndromoActivity.AndromoPreferences parentHelper = new AndromoActivity.AndromoPreferences();

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing and saved
     * across recreation. The Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the
     * no_track string to decide whether a message is still on screen.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Contents of the track-info dialog. setTrackInfo fills them, onPrepareDialog copies them into
     * the view, and onSaveInstanceState persists them so the dialog can be filled again after
     * recreation. trackInfoScrollY is the description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before the progress dialog is shown and cleared
     * when the result is shown or the fetch is cancelled. It is saved in the instance state; a
     * saved value makes onCreate request the playlist with a zero max age.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it.
     */
    BackgroundTask currentInfoTask;
    /**
     * Uri compared by isNewBadHtml: a live stream whose uri equals it skips the metadata fetch and
     * shows empty stats. volatile makes a write from any thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track arrays need expansion by the playlist manager. It decides whether onCreate
     * loads the list through the manager and whether onStop saves it, and it is kept across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. Whichever of
     * onServiceConnected and refreshPlaylistAdapter first has both the playlist and the service
     * starts track 0 when appropriate, then clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, null until onCreateOptionsMenu keeps it. refreshSpinning records a
     * spinner request made before that item existed so the menu can replay it; needRefresh decides
     * whether the refresh item stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean needRefresh;
    /**
     * True while the track-info dialog should be shown. onPrepareDialog fills the dialog only when
     * it is set; the dialog's OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private Playlist.PlaylistLoader pendingOverlay;
    /**
     * Views found with findViewById on first use and cached. onStop nulls trackTitleView and
     * seekBar, and playTrackAt nulls trackTitleView, so the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not resolved yet. onCreate asks StationNames for it; share falls back to the
     * station's name when there is no track text.
     */
    int stationId = -1;
    /**
     * Action code and row index carried across the permission and write-settings round trips; -1
     * in either field means nothing is pending. The result handlers and dialog listeners reset
     * both fields to -1 once the request is finished or abandoned.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    /**
     * One Toast reused by showToast, so repeated mode messages replace its text instead of
     * creating a new toast each time.
     */
    private Toast toast = null;
    private int accentColorValue = 0xdfffffff;
    private int darkColorValue = 0xdfffffff;
    /**
     * serviceBinding marks a bindService call still in flight, so onStart does not bind again
     * before onServiceConnected sets serviceBound. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Enable the matching context-menu entries. onContextItemSelected checks the same flags again
     * before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Phase of the blinking time display; each blink tick flips it.
     */
    private boolean textBlinkOn = false;
    /**
     * Created on the thread that builds the activity, which is the UI thread, so runnables posted
     * through it run there. showTrackInfo and onPrepareDialog rely on this.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none. It takes precedence
     * over autoPlayPending and is consumed once.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        // called when connection to audio service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceRef is read. The null checks on
            // audioService below cover a null result from serviceRef.get().
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // update ui according to current service state
            syncPlaybackUi();
            // When the activity comes back while its own playlist is paused, the time display
            // starts blinking again.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciles the two playlists. If the service already holds an equivalent non-empty
            // playlist, the activity adopts the service's object and gives it to the adapter, so
            // both share one current index and state. If the service has none, the local playlist
            // is handed to it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // no service playlist so set from local playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // do auto-play if necessary
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    // && binds tighter than ||, so track 0 starts only if the service is stopped,
                    // or paused on a different playlist. A paused session of this same playlist is
                    // left alone for the user to resume.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Reconciles cache states now that the service's current track is known.
            syncCache();
        }

        // called when connection to audio service is lost
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // called when connection to audio cache service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Runs on every cache connection, in this order: select the audio_cache.dat file, call
            // mergeAndDelete with this activity's own cache file name, then resync the list
            // against the cache.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio234041_cache.dat");
            syncCache();
        }

        // called when connection to audio cache service is lost
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingOverlay = null;
        }
    };

    /**
     * Restarts cache reconciliation. A running CacheSyncTask is cancelled first; its onPostExecute
     * checks isCancelled, so only the newest task can redraw the list. Callers are each service
     * connection and each STATE_CHANGED broadcast.
     */
    private void syncCache() {
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        // owner must be set before execute, because doInBackground reads the activity's playlist
        // and both services through it.
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    // toggles the visibility of the time display
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Shows the view when textBlinkOn is true and then flips the flag, so consecutive
            // ticks alternate between INVISIBLE and VISIBLE. stopBlinking forces VISIBLE at the
            // end, so the display never stays hidden after blinking stops.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(textBlinkOn ? View.VISIBLE : View.INVISIBLE);
                textBlinkOn = !textBlinkOn;
            }
        }
    });

    /**
     * One-second position updater that reschedules itself. Each run reads the service position,
     * writes it to the seek bar if one is cached and to the time text, and posts itself again only
     * while the service is playing. Pausing or stopping therefore ends the loop without removing
     * callbacks. A position of -1 means none and shows 0:00.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // update seek bar if available - this also updates time display
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                    return;
                }
                int progress = audioService.getPosition();
                if (progress != -1) {
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressTicker, 1000L);
                }
            }
        }
    };

    static Playlist.PlaylistLoader access$1300(Radio234041 radio) {
        radio.pendingOverlay = null;
        return null;
    }

    static void access$2500(Radio234041 radio, AudioItem item, StreamStats stats) {
        radio.setTrackInfo(item, stats);
    }

    static boolean access$2600() {
        return false;
    }

    static boolean access$2700(Radio234041 radio, String path) {
        return radio.isCachedFileAvailable(path);
    }

    static String access$3000(int position) {
        return TimeFormatter.format(position);
    }

    static void access$3100(Radio234041 radio, AudioItem item, StreamStats stats) {
        radio.showTrackInfo(item, stats);
    }

    static void access$3200(Radio234041 radio, Playlist playlist) {
        radio.syncServicePlaylist(playlist);
    }

    static boolean access$3400() {
        return true;
    }

    static boolean access$3800() {
        return true;
    }

    static boolean access$4200() {
        return false;
    }

    static int access$4400(Radio234041 radio) {
        radio.pendingRequestCode = -1;
        return -1;
    }

    static Playlist.RepeatMode access$4500() {
        return Playlist.RepeatMode.OFF;
    }

    static int access$4800(Radio234041 radio) {
        radio.pendingItemIndex = -1;
        return -1;
    }

    static int access$5000(Radio234041 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem access$5200(Radio234041 radio) {
        radio.pendingTrackItem = null;
        return null;
    }

    static BackgroundTask access$5400(Radio234041 radio) {
        radio.currentInfoTask = null;
        return null;
    }

    static void access$6100(Radio234041 radio) {
        radio.stopBlinking();
    }

    static void access$6300(Radio234041 radio) {
        radio.resetProgress();
    }

    static void access$6600(Radio234041 radio) {
        radio.startBlinking();
    }

    static int access$7300(Radio234041 radio) {
        radio.autoPlayTrack = -1;
        return -1;
    }

    static boolean access$7400(Radio234041 radio) {
        radio.autoPlayPending = false;
        return false;
    }

    // get text for ongoing or recently paused track

    private String buildNowPlayingText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                shareText = item.title;

                // if album, artist or year are present append these too
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                // The parenthesised part is added only when at least one of the three fields is
                // present, with commas placed only between present parts.
                if (hasAlbum || hasArtist || hasYear) {
                    shareText = shareText + " (";
                    if (hasAlbum) {
                        shareText = shareText + item.album;
                        if (hasArtist) {
                            shareText = shareText + ", " + item.artist;
                        }
                        if (hasYear) {
                            shareText = shareText + ", " + item.year;
                        }
                    } else if (hasArtist) {
                        shareText = shareText + item.artist;
                        if (hasYear) {
                            shareText = shareText + ", " + item.year;
                        }
                    } else if (hasYear) {
                        shareText = shareText + item.year;
                    }
                    shareText = shareText + ")";
                }
                // The uri follows the descriptive text after one space.
                if (item.shouldShareUri()) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                shareText = item.uri;
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Sets the row's track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is
     * granted. The request is recorded first so the rationale dialog and the permission callback
     * can finish it later. Without the permission it shows a rationale or asks directly, and the
     * answer comes back in onRequestPermissionsResult under the same request code. With the
     * permission it applies the sound at once and clears the pending state.
     */
    private void requestSetSound(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;
        // check if we have the file save privilege
        if (ContextCompat.checkSelfPermission(Radio234041.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown after an earlier denial. Its OK button repeats the request
            // with pendingRequestCode; Cancel or any other button drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio234041.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show an explanation before requesting the permission again
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio234041.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }
            // The request code doubles as the action id, so onRequestPermissionsResult knows which
            // sound type to set for pendingItemIndex.
            ActivityCompat.requestPermissions(Radio234041.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // we have permission - set sound directly
        switch (requestCode) {
            case RQS_SET_RINGTONE:
                setRingtoneForItem(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case RQS_SET_NOTIFICATION:
                setRingtoneForItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case RQS_SET_ALARM:
                setRingtoneForItem(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    // display track info view, run on UI thread

    void showTrackInfo(final AudioItem item, final StreamStats stats) {
        currentInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the local playlist and, if present, to the service's playlist (possibly
     * a different object). It then stores the mode name under PLAYLIST_MODE in the shared
     * AudioActivity preferences and shows the message if it is non-empty. getPlaylistMode reads
     * that preference first, so the stored value governs later playlist builds and toggles.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.brisarix.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getPlaylistMode sees the new value on the next
                // call.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat mode: the service gets it through setRepeatMode, the local playlist
     * field is set, and the name is stored under REPEAT_MODE. A null or empty message changes the
     * mode without a toast, as the options-menu items do.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.brisarix.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // fill the track info fields from the item and its stream statistics

    private void setTrackInfo(AudioItem item, StreamStats stats) {
        String shoutcastInfo;
        // != compares references, so the stats count as missing only when they are null or that
        // exact empty() object.
        if (stats != null && stats != StreamStats.empty()) {
            String lf = System.getProperty("line.separator");
            // Example: title "Station A" and stream song "Tune" give "Station A", an empty line,
            // then "Tune"; an empty song title leaves just "Station A".
            trackInfoTitle = (stats.getSongTitle().length() > 0 ? item.title + lf + lf + stats.getSongTitle() : item.title);
            shoutcastInfo = new StringBuilder()
                    .append(getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lf)
                    .append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)).append(lf)
                    .append(getString(R.string.metadata_peak_listeners, stats.peakListeners)).append(lf)
                    .append(getString(R.string.metadata_max_listeners, stats.maxListeners)).append(lf)
                    .append(getString(R.string.metadata_bitrate, stats.bitrate))
                    .toString();
        } else {
            // no stream stats - just show track title and description
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the message with OK and Cancel. Both buttons go to the same listener, which tells them
     * apart by its which argument; back or an outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Radio234041.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause: pause only when isPlaying is true and the service is on
     * this activity's playlist, play otherwise. Example: the service playing another screen's
     * playlist gives isPlaying true but still shows play here. The buttons are looked up on first
     * use.
     */
    private void setPlayPauseVisible(boolean isPlaying) {
        boolean showingPlay = !(isPlaying && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPlay) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    // true if the cached file at the given path exists on disk
    private boolean isCachedFileAvailable(String path) {
        // False with no bound cache service or a null or empty name. Otherwise the cache service
        // maps the name to a full path, which is checked with File.exists.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    // true if the given page differs from the last one that failed
    private boolean isNewBadHtml(String html) {
        // A null uri never counts as new, so onPrepareDialog shows empty stats instead of fetching
        // metadata.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Remembers the action and row, then explains why system write-settings access is needed. OK
     * opens the system manage-write-settings screen with REQUEST_WRITE_SETTINGS, and
     * onActivityResult resumes the action if access was granted. Cancel, back or any other button
     * clears the pending state.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package: uri selects which app's entry the settings screen
                                // shows.
                                intent.setData(Uri.parse("package:com.brisarix"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    // bring the given playlist in line with the playlist of the audio service

    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // fix current playlist item index in new list
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // look for item with same path
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not valid for newPlaylist, including -1 when the item is
                    // gone, leaves newPlaylist's own current index as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // make sure state matches
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty messages. The toast is created on first use with empty text, and its
     * text is replaced on every call.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Tints play, pause and stop and colours the title and time text with accentColorValue. A
     * colour of -1 means take the text colour of the theme named by the toolbar_theme attribute;
     * if that attribute resolves to 0, accentColorValue keeps its earlier value. darkColorValue
     * comes from the same theme's accent colour, with accentColorValue as the fallback.
     */
    protected void applyThemeColors(int color) {
        int toolbarParentThemeResid;
        if (color == -1) {
            // use theme color
            toolbarParentThemeResid = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarParentThemeResid != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarParentThemeResid));
                accentColorValue = color;
            }
        } else {
            accentColorValue = color;
        }
        darkColorValue = accentColorValue;

        toolbarParentThemeResid = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarParentThemeResid != 0) {
            darkColorValue = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarParentThemeResid), accentColorValue);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColorValue);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColorValue);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks the request, then hands the work to SetRingtoneService. External storage must be
     * mounted, a playlist must exist, the index must be valid, the track must not be a live
     * stream, and a ringtone also needs telephony. Each failed check shows a long toast, naming
     * the sound type where the message takes one. On success the item, the playlist folder and the
     * RingtoneManager type go to the service as extras.
     */
    private void setRingtoneForItem(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // isNotCellularPhone is false only when a TelephonyManager reports
                    // PHONE_TYPE_NONE. On such devices only ringtones are refused here;
                    // notification and alarm sounds still go ahead.
                    if (!isNotCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brisarix.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.brisarix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.brisarix.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Writes the time display, finding the view on first use; a missing view makes this a no-op.
     */
    private void setTimeText(String formattedTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(formattedTime);
        }
    }

    // play track at specified position in playlist

    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brisarix.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // The play intent is reused for binding, and serviceBinding stops onStart from
                // binding a second time meanwhile. onServiceConnected refreshes the UI once the
                // binding completes.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text survives recreation through
     * the saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, so callers pass only the three types that the request codes map
     * to.
     */
    private String getSoundTypeName(int type) {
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

    // get event prefix for analytics logging

    private static String buildEventPrefix() {
        return ("Radio").toLowerCase() + "_event";
    }

    // ask the playlist manager to expand the playlist

    private void loadPlaylistFromService() {
        Intent intent = new Intent("com.brisarix.Radio234041.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio234041_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio234041/radio_playlist_804846_516441_234041";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The same path, modes and id are used when onCreate builds a plain playlist, so lists
        // built either way carry the same id.
        builder.id = getClass().getName();
        Radio234041_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.brisarix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio234041_track_files);
        intent.putExtra("com.brisarix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio234041_track_titles);
        intent.putExtra("com.brisarix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio234041_track_descriptions);
        intent.putExtra("com.brisarix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio234041_track_types);
        intent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", "Radio234041_playlist.json");
        intent.putExtra("com.brisarix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on the first call and reusing
     * it afterwards, and scrolls to the row saved under listIndex. If both the playlist and the
     * service exist, it then handles one pending auto-play request. An explicit autoPlayTrack is
     * handled before the default of track 0, and each request is cleared once examined even if
     * nothing started. Without the service, both requests wait for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio234041));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // start the requested track if the service is stopped, or paused on a different playlist
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: play when the service is stopped, or paused on a
                // different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Order of lookup: the stored PLAYLIST_MODE preference, then the local playlist's mode, then
     * the service's, then SEQUENTIAL. Example: nothing stored, no playlist, and the service in
     * SHUFFLE gives SHUFFLE. valueOf never returns null and throws IllegalArgumentException for a
     * stored name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String storedMode = getSharedPreferences("com.brisarix.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        if (storedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    // remember current list position in view

    private void savePlaybackState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // helper method to tell if audioService is currently playing the local playlist

    private boolean isPlayingPlaylist() {
        // Most service-driven UI updates are gated on this, so broadcasts about another screen's
        // playlist leave this screen unchanged.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before API 23 (M) the write-settings permission needs no runtime check, so this returns
     * true; from M it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stops the timer and forces the time view visible, since the last tick may have left it
     * hidden. Nothing happens until the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when telephony exists (phone type other than NONE), or when no TelephonyManager is
     * returned. It decides whether the ringtone entry is offered and whether a ringtone may be
     * set.
     */
    private boolean isNotCellularPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // animation helper methods

    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if there is one and always drops any pending spinner request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Zeroes the seek bar and the time display when playback stops, finding the seek bar on first
     * use.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    // update some ui elements based on service state

    private void syncPlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressTicker, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            setPlayPauseVisible(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager through setCurrentPlaylist before starting it with
     * the SAVE action and the JSON file name, as loadPlaylistFromService does for EXPAND.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brisarix.Radio234041.PlaylistManager.action.SAVE", null, this, Radio234041_PlaylistManager.class);
        intent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", "Radio234041_playlist.json");
        Radio234041_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the blink ticks; stopBlinking ends them and restores visibility.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        buildEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_ID, i, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isNotCellularPhone()) {
                menu.add(TRACK_RINGTONE_ID, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(TRACK_NOTIFICATION_SOUND_ID, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(TRACK_ALARM_SOUND_ID, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(TRACK_SHARE_ID, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio234041_activity_title);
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
        // Delegates to the shared static helper with the "material" key.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestSetSound(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View target) {
        if (target == null) {
            return;
        }
        switch (target.getId()) {
            case R.id.play: {
                // start playing with local playlist, but share service with other activities
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Index 0 is sent when there is no playlist.
                    intent.putExtra("com.brisarix.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.brisarix.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    buildEventPrefix();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.pause: {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case R.id.prev: {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.next: {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // one-tap shuffle toggle
            case R.id.indicator_shuffle: {
                // The toggle compares against getPlaylistMode, so the stored preference decides
                // which way it flips.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            // one-tap repeat toggle
            case R.id.indicator_repeat: {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing playlist or mode
                // counts as OFF. Each step stores the mode and shows a toast.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int groupID = item.getGroupId();
        switch (groupID) {
            case TRACK_INFO_ID: {
                if (playlist != null) {
                    // Only stores the track and shows the progress dialog. The fetch itself starts
                    // in onPrepareDialog, which runs each time that dialog is shown.
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingTrackItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case TRACK_RINGTONE_ID: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(RQS_SET_RINGTONE, id);
                    } else {
                        requestWriteSettings(RQS_SET_RINGTONE, id);
                    }
                }
                break;
            }
            case TRACK_NOTIFICATION_SOUND_ID: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(RQS_SET_NOTIFICATION, id);
                    } else {
                        requestWriteSettings(RQS_SET_NOTIFICATION, id);
                    }
                }
                break;
            }
            case TRACK_ALARM_SOUND_ID: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(RQS_SET_ALARM, id);
                    } else {
                        requestWriteSettings(RQS_SET_ALARM, id);
                    }
                }
                break;
            }
            case TRACK_SHARE_ID: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            String message = buildNowPlayingText(track);
                            // Falls back to the station's name when the built share text is empty.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 11: {
                // download the track and play it when the download completes
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // The play intent carries the row index, the player type, the playlist id,
                        // the manager's action prefix, the title when present, and a PendingIntent
                        // that reloads the saved JSON playlist. It is wrapped in a PendingIntent
                        // that goes to the cache download, which can then start playback once the
                        // file is there. Request codes from IdGenerator keep the PendingIntents
                        // apart; with flags 0 Android would return an existing matching
                        // PendingIntent with its old extras.
                        int intentID = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.brisarix.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.brisarix.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.brisarix.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.brisarix.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.brisarix.extra.PLAYLIST_MANAGER_PREFIX", Radio234041_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.brisarix.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio234041_PlaylistManager.createLoadIntent(this, "Radio234041_playlist.json");
                        playIntent.putExtra("com.brisarix.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, intentID, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download is queued directly;
                            // otherwise the cache service is started with a DOWNLOAD intent
                            // carrying the same PendingIntent and AUTOPLAY true.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(track.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.brisarix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.brisarix.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.brisarix.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.brisarix.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            buildEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Radio234041.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // download the track without playing it
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    // Same guards as the download-and-play group. The bound service's download is
                    // used, or, when unbound, a DOWNLOAD intent with AUTOPLAY false.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.brisarix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.brisarix.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("com.brisarix.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it the selection does nothing
                // but still counts as handled.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            // Both groups play the row, the same as tapping it.
            case 14:
            case 15: {
                playTrackAt(id);
                buildEventPrefix();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause, and stop in the next group, apply only when the service is on this
                // playlist and the row is its current track; for any other row the selection does
                // nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // Resets the row's stored progress to 0. For the row that the service is playing now,
            // it stops playback first. The list is redrawn only when something changed; without
            // the cache service, a row that isn't playing is left as it is.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // remove the track from the audio cache
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    // Deletes through the bound service when available, otherwise starts the cache
                    // service with a DELETE intent for the track's uri.
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(track.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.brisarix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.brisarix.extra.FROM_URI", track.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio234041_activity_title);
        // Replaces the stub's layout with the radio controls before inflating. With NO_ID, the
        // inflated root keeps the id from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = StationNames.getStationId(this);
        }
        boolean retainedGettingTrackInfo = false;
        // The keys must match those written in onSaveInstanceState, including the "LastBad7Html"
        // spelling. A saved pending item means an info fetch was in progress; it also makes the
        // playlist request below use a zero max age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                retainedGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // only auto-play on a fresh start that didn't come from the notification
        autoPlayPending = (savedInstanceState == null && !fromNotification);
        // When the manager reports a load in progress, this branch starts no second load.
        if (!Radio234041_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio234041_track_types, R.array.Radio234041_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // refresh after 24 hours unless track info is being shown
                long expireTimeMilliseconds = (showingTrackInfo || retainedGettingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
                Intent loadIntent = new Intent("com.brisarix.Radio234041.PlaylistManager.action.LOAD", null, this, Radio234041_PlaylistManager.class);
                loadIntent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", "Radio234041_playlist.json");
                loadIntent.putExtra("com.brisarix.PlaylistManager.extra.MAX_AGE_MILLISECS", expireTimeMilliseconds);
                this.startService(loadIntent);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // the same path, modes and id as loadPlaylistFromService.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio234041/radio_playlist_804846_516441_234041";
                Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(this, R.array.Radio234041_track_files, R.array.Radio234041_track_titles, R.array.Radio234041_track_descriptions, R.array.Radio234041_track_types);
                loadedBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedBuilder.shuffleMode = getPlaylistMode();
                loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
                loadedBuilder.id = getClass().getName();
                playlist = loadedBuilder.build();
                // refresh playlist, this may start service if auto-play is set
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio234041_track_types, R.array.Radio234041_track_files);
                needRefresh = playlistExpandable;
            }
            // check if playlist is still loading from last run
            if (Radio234041_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors use the toolbar theme's text colour; onToolbarSwatchReady may
        // recolour the controls later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int i) {
        switch (i) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentInfoTask != null) {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(i);
        }
    }

    // add items to action bar if it is present

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            // move share action to action bar and set icon appropriately
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same container that onCreate uses.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // cancel any running info fetch task
        if (currentInfoTask != null) {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // No current track is looked up; this item always shows the no_current_track
                // toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                savePlaybackState();
                loadPlaylistFromService();
                buildEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            // Uses the service's now-playing text unless it is empty or the no_track placeholder,
            // and adds the current item's uri when the item allows it. Without a service track, it
            // describes the local playlist's current item, and as a last resort it names the
            // station. Example: service text "Song A" and a shareable uri U give
            // listening_to("Song A"), then a space, then U.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, songTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    // share the app name instead
                    message = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or null title shows the track_has_no_title string.
                        titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
                    }
                    View artistHdr = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLn = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHdr != null) {
                            artistHdr.setVisibility(View.VISIBLE);
                        }
                        if (artistLn != null) {
                            artistLn.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHdr != null) {
                            artistHdr.setVisibility(View.GONE);
                        }
                        if (artistLn != null) {
                            artistLn.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHdr = trackInfoView.findViewById(R.id.album_heading);
                    View albumLn = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHdr != null) {
                            albumHdr.setVisibility(View.VISIBLE);
                        }
                        if (albumLn != null) {
                            albumLn.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHdr != null) {
                            albumHdr.setVisibility(View.GONE);
                        }
                        if (albumLn != null) {
                            albumLn.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHdr = trackInfoView.findViewById(R.id.year_heading);
                    View yearLn = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHdr != null) {
                            yearHdr.setVisibility(View.VISIBLE);
                        }
                        if (yearLn != null) {
                            yearLn.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHdr != null) {
                            yearHdr.setVisibility(View.GONE);
                        }
                        if (yearLn != null) {
                            yearLn.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHdr = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLn = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHdr != null) {
                            shoutcastHdr.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLn != null) {
                            shoutcastLn.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHdr != null) {
                            shoutcastHdr.setVisibility(View.GONE);
                        }
                        if (shoutcastLn != null) {
                            shoutcastLn.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHdr = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLn = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHdr != null) {
                            descriptionHdr.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLn != null) {
                            descriptionLn.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // post delays the scroll until the description is laid out, so the
                                // saved offset has content to scroll into.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHdr != null) {
                            descriptionHdr.setVisibility(View.GONE);
                        }
                        if (descriptionLn != null) {
                            descriptionLn.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Read once here because showTrackInfo and the cancel listener may clear the field
                // while the fetch starts.
                AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            // fetch stream metadata
                            pendingTrackItem = item;
                            Radio234041MetadataCallback callback = new Radio234041MetadataCallback(this, item);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                            currentInfoTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, StreamStats.empty());
                        return;
                    }
                    pendingTrackItem = item;
                    Radio234041TrackInfoCallback callback = new Radio234041TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        currentInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            // Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; with
                            // no folder the uri is used as is. If openFd throws IOException, the
                            // fetch state is cleared and a TrackInfoRunnable for the item is
                            // posted instead.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Radio234041TrackInfoRunnable(this, item));
                            }
                        }
                        return;
                    }
                    StreamInfoTask infoTask = new StreamInfoTask(callback);
                    currentInfoTask = infoTask;
                    infoTask.execute(new String[]{item.uri});
                    return;
                }
                // No pending item, for example after the fetch was cleared, leads to the error
                // runnable on the UI thread.
                if (handler != null) {
                    handler.post(new Radio234041TrackErrorRunnable(this));
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RQS_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case RQS_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case RQS_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on return only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewView != null) {
                trackInfoScrollY = scrollViewView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !serviceBinding) {
            // start service
            serviceBinding = true;
            Intent intent = new Intent("com.brisarix.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brisarix.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent("com.brisarix.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brisarix.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brisarix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brisarix.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brisarix.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brisarix.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brisarix.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brisarix.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brisarix.Radio234041.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brisarix.Radio234041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brisarix.Radio234041.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brisarix.Radio234041.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brisarix.Radio234041.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio234041_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // discard view references
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.brisarix.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brisarix.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager broadcasts registered in onStart. LOADED and EXPANDED both
     * replace the local playlist with the manager's current one, set repeat to OFF and the stored
     * shuffle mode, sync it into the service and rebind the adapter. LOADED also saves the list
     * and resyncs play/pause and blinking, while EXPANDED stops the refresh spinner. NOT_LOADED
     * falls back to a full expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingPlaylist = false;

            if ("com.brisarix.Radio234041.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap: true when the service has no playlist or one equivalent
                // to the old local list, in which case the service is pointed at the new object
                // too.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    isPlayingPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist localPlaylist = Radio234041_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    // save playlist to local storage
                    savePlaylist();

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // make sure pause/stop are in sync with service
                    syncPlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.brisarix.Radio234041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // playlist couldn't be loaded, so start a refresh
                loadPlaylistFromService();
                return;
            }
            if ("com.brisarix.Radio234041.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    isPlayingPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist localPlaylist = Radio234041_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
                return;
            }
            // Only ERROR broadcasts reach the status switch, and of those only ERROR_EXPANDING
            // acts. valueOf throws if the STATUS extra is not a PlaylistStatus name.
            if (!"com.brisarix.Radio234041.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.brisarix.Radio234041.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.brisarix.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // hide in-progress indicator
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies audio service broadcasts to the control bar, but only while the service is on this
     * playlist. STATE_CHANGED maps each playback state to title, buttons, progress and blinking,
     * then resyncs the cache and redraws the list. POSITION_CHANGED moves the seek bar and time,
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                // not playing local playlist so ignore
                return;
            }
            if ("com.brisarix.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.brisarix.extra.STATE");
                intent.getIntExtra("com.brisarix.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows pause with zeroed progress and ends any blinking left over
                    // from a pause.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets progress, shows play and stops blinking. Any title other than
                    // no_track is then cleared; for example, a finished track's title becomes
                    // empty.
                    case Stopped:
                        resetProgress();
                        setPlayPauseVisible(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        syncPlaybackUi();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;
                    // Paused shows play and makes the time display blink.
                    case Paused:
                        setPlayPauseVisible(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                syncCache();
                // redraw playlist to show play button
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.brisarix.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The extra defaults to 0, which the time display shows as the start of the
                    // track.
                    int position = intent.getIntExtra("com.brisarix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.brisarix.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.brisarix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg = intent.getStringExtra("com.brisarix.extra.NOW_PLAYING_TEXT");
                if (msg != null && msg.length() != 0) {
                    // keep an error message shown while stopped
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        msg = "";
                    }
                } else {
                    // A null or empty text becomes the no_track string.
                    msg = getString(R.string.no_track);
                }
                setTrackTitle(msg);
                return;
            }
            // Only ERROR is acted on; TRACK_CHANGED reaches this check and changes nothing.
            if (!"com.brisarix.broadcast.TRACK_CHANGED".equals(action)
                    && "com.brisarix.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.brisarix.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    // sync the cache database with the files on disk and the state of the audio service
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by syncCache before execute. doInBackground reads the activity's fields through it
         * from the background thread.
         */
        Radio234041 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = owner.playlist;
            boolean doRefresh = false;
            if (currentPlaylist != null && owner.audioCacheService != null) {
                boolean isCaching = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isPlayingPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    doRefresh = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.matches(currentItem);
                            if (owner.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // Example: downloaded, caching on and file present leaves the
                                    // record alone; caching off marks it not downloaded and asks
                                    // for a redraw.
                                    if (!(isCaching && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        // file was deleted so mark item not downloaded
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        doRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCaching && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    doRefresh = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // restart queued downloads
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingPlaylist || !isCurrentTrack)) {
                                    // mark tracks no longer playing as stopped
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    doRefresh = true;
                                }
                            }
                            if (isPlayingPlaylist && isCurrentTrack) {
                                CacheItem.CacheState state;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // cache state; continue skips the update and the redraw flag.
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setItemStatus(uri, state);
                                doRefresh = true;
                            }
                        }
                    }
                } else {
                    // no service, so assume nothing is playing
                    int trackCount = owner.playlist.size();
                    doRefresh = false;
                    // Without the service, only the download bookkeeping is corrected; playing
                    // states are left untouched.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (isCaching && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isCaching && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                doRefresh = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return new Boolean(doRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object refreshResult) {
            Boolean doRefresh = (Boolean) refreshResult;
            if (!isCancelled() && doRefresh && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
