/*
 * Activity that lists a radio station's tracks, plays them through a bound AudioService and
 * reflects their download state from a bound AudioCacheService. onCreate builds the playlist from
 * resource arrays or asks Radio234037_PlaylistManager to load it; onStart binds both services and
 * registers local receivers, which onStop unbinds and unregisters. The playlist reaches the
 * service on connection, on play, or when the manager broadcasts a loaded or expanded list, and
 * service broadcasts drive the title, elapsed time and buttons and restart CacheSyncTask. Track
 * details pass from progress dialog 3, which starts a fetch, through showTrackInfo into info
 * dialog 2.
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

public class Radio234037 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    /**
     * Shared by every instance of this activity; it is used only by isParentReachable, which asks
     * it about the "material" parent.
     */
    private static AndromoActivity.AndromoPreferences parentChecker = new AndromoActivity.AndromoPreferences();
    private static boolean defaultEnabled = true;
    private ServiceConnection audioConnection;
    /**
     * Starts at -1 to mean not yet resolved; onCreate fills it from StationNames only while it is
     * still -1, and the share actions use it to build a fallback text from the station name when a
     * track gives no text.
     */
    int stationId;
    private AudioService audioService;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. The service
     * connection or refreshPlaylistView consumes it once, playing track 0 only when the service is
     * stopped, or paused on another playlist, and then clears it so a paused session of this list
     * is not restarted.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It takes
     * precedence over autoPlayPending and is reset to -1, together with autoPlayPending, by
     * whichever of the service connection or refreshPlaylistView first sees both a playlist and a
     * service.
     */
    private int autoPlayTrack;
    /**
     * Visibility the blink runnable applies on its next tick; it starts false, so the first tick
     * hides the elapsed time and the second shows it again.
     */
    private boolean blinkVisible;
    private BlinkTimer blinkTimer;
    /**
     * Polling loop for the elapsed time: each run reads the service position and reposts itself
     * after 1000 ms only while the service reports playing, so the loop ends by itself once
     * playback stops or pauses.
     */
    private Runnable progressRunnable;
    /**
     * True while info dialog 2 is meant to be on screen. The dialog's OK and cancel handlers clear
     * it, onSaveInstanceState stores it, and onCreate reads it back both to restore the flag and
     * to request the playlist with a zero age limit.
     */
    boolean showingTrackInfo;
    /**
     * Uri compared by isNewBadHtml before a live stream's metadata is fetched; it is saved and
     * restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private ServiceConnection cacheConnection;
    private AudioCacheService audioCacheService;
    /**
     * Set only in the cache connection's callback and cleared on disconnect or in onStop, so it
     * reflects a completed binding rather than a requested one.
     */
    private boolean cacheServiceBound;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation once it has the item, and stopRefreshAnimation
     * clears the flag. It survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configurationChanging;
    private boolean shareMenuVisible;
    /**
     * Colour used to tint the play, pause and stop icons and the title and time text;
     * applyThemeColor keeps it when the toolbar theme gives no colour, and the accent colour is
     * derived from it.
     */
    private int themeTextColor;
    private int themeAccentColor;
    private SeekBar seekBar;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; showTrackInfo
     * and the track info fallbacks post through it so the dialogs are touched on that thread.
     */
    private final Handler handler;
    private Radio234037.PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The constructor starts ringtone, notification and alarm as false and share as true;
     * onCreateTrackMenu and onContextItemSelected test the same flag, so an entry and the action
     * behind it are gated together.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * Computed from the track type and file arrays; when true the playlist is loaded, expanded and
     * saved by Radio234037_PlaylistManager as "Radio234037_playlist.json" instead of being built
     * in place, and onStop saves it and onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable on
     * a fresh start and is saved across recreation.
     */
    private boolean needRefresh;
    private boolean serviceBound;
    /**
     * Set when a bind is requested and cleared only in onStop, so onStart does not issue a second
     * bind while the first is still connecting; serviceBound alone would not cover that window.
     */
    private boolean serviceBinding;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private Radio234037.SetRingtoneReceiver setRingtoneReceiver;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private Radio234037.AudioServiceReceiver audioServiceReceiver;
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched for dialog 3; non-null means a fetch is in progress. It
     * is saved as "GettingTrackInfo", and a restored non-null value makes onCreate treat track
     * info as being restored.
     */
    AudioItem trackInfoItem;
    /**
     * trackInfoTitle through trackInfoDescription hold the text dialog 2 shows; they are filled
     * before showDialog(2), read in onPrepareDialog, and saved and restored so the dialog can be
     * refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Background fetch started in onPrepareDialog for dialog 3; the dialog's cancel handler and
     * onDestroy cancel it, and showTrackInfo drops the reference once a result arrives.
     */
    BackgroundTask trackInfoTask;
    private Playlist.PlaylistLoader pendingTask;
    /**
     * pendingRequestCode and pendingTrackIndex carry a set-sound request (1 ringtone, 2
     * notification, 3 alarm) across the write-settings and storage permission prompts; -1 means
     * none, and every outcome path resets both.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    private PlaybackMode streamMode = PlaybackMode.STREAM;
    /**
     * Last text given to setTrackTitle, kept even when the title view is absent so it can be saved
     * and shown again in onCreate; the receiver compares it with the no_track string before
     * clearing the title.
     */
    private String statusText;
    /**
     * At most one sync runs at a time: syncCache cancels this task before starting a new one, and
     * onStop cancels it and drops the reference.
     */
    private Radio234037.CacheSyncTask cacheSyncTask;
    private int toolbarColor;
    /**
     * One toast is reused so a new message replaces the text of the one on screen instead of
     * queuing another.
     */
    private Toast toast;
    private int lastRotation;

    public Radio234037() {
        // The -1 values are "none" markers that later code tests for: stationId is resolved in
        // onCreate, the pending pair means no set-sound request, autoPlayTrack means no requested
        // track and lastRotation means no display read yet.
        this.stationId = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.showingTrackInfo = false;
        this.statusText = null;
        this.toast = null;
        this.themeTextColor = -536870913;
        this.themeAccentColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareMenuVisible = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.autoPlayTrack = -1;
        this.lastRotation = -1;
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                ServiceBinder binder = (ServiceBinder)service;
                // The service is obtained through the binder's reference rather than the binder
                // itself; the steps below each test audioService for null before using it.
                audioService = (AudioService)binder.serviceRef.get();
                serviceBound = true;
                updatePlaybackUi();
                // A paused session of this playlist restarts the blink so the elapsed time flashes
                // even though no Paused broadcast arrives after binding.
                if(audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                    blinkTimer.start();
                }

                if(playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Three cases: a service with no playlist or an empty one is handed ours
                    // without autostart; a service already holding the same playlist has its
                    // instance adopted here and in the adapter, so both share one current index
                    // and state; a service playing a different playlist is left untouched.
                    if(servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    } else if(playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // Autoplay runs at most once per launch: an explicit track always plays, while
                    // a pending autoplay starts track 0 only when the service is stopped or paused
                    // on another playlist. For example, returning to a paused session of this list
                    // leaves it paused.
                    if(autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if(autoPlayPending) {
                        if(audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }

                }
                // Resyncs cache states now that the service can say which track is current and
                // whether it is playing, streaming or paused.
                syncCache();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                ServiceBinder binder = (ServiceBinder)service;
                audioCacheService = (AudioCacheService)binder.serviceRef.get();
                cacheServiceBound = true;
                // The cache service is pointed at the shared cache file first, then the activity's
                // own file name is passed to mergeAndDelete, and only then are item states
                // resynced against the result.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Radio234037_cache.dat");
                syncCache();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheServiceBound = false;
                // Clears pendingTask along with the flag, so nothing keeps the disconnected cache
                // service's work alive.
                pendingTask = null;
            }
        };
        // Blinks the elapsed time while playback is paused.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Each tick applies blinkVisible and then flips it, so successive ticks alternate
                // hidden and shown; without a time view the tick does nothing and the phase does
                // not advance.
                if(currentTimeView != null) {
                    int visibility;
                    if(blinkVisible) {
                        visibility = View.VISIBLE;
                        currentTimeView.setVisibility(visibility);
                    } else {
                        visibility = View.INVISIBLE;
                        currentTimeView.setVisibility(visibility);
                    }

                    blinkVisible = !blinkVisible;
                }

            }
        });
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                // With no service the loop ends here without reposting. A position of -1 is shown
                // as "0:00"; otherwise TimeFormatter turns the position into text for the view
                // and, when present, the seek bar.
                if(audioService != null) {
                    if(seekBar != null) {
                        int position = audioService.getPosition();
                        if(position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }

                        if(audioService.isPlaying()) {
                            // Reposts on whichever view it updated, the seek bar when it exists,
                            // otherwise the time view.
                            seekBar.postDelayed(progressRunnable, 1000L);
                        }
                        return;
                    }

                    int position = audioService.getPosition();
                    if(position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        };
    }

    private void syncCache() {
        // Cancelling first keeps a stale sync from finishing after a newer one and overwriting its
        // result.
        if(this.cacheSyncTask != null)
            this.cacheSyncTask.cancel(true);
        this.cacheSyncTask = new Radio234037.CacheSyncTask();
        // The activity reference is set before execute because doInBackground reads every field
        // through it.
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone entry is offered only on a device with a phone radio, matching the check
            // in setRingtoneOrSound.
            if(this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Builds "title (artist, album, year)" with empty parts left out, then appends the uri when
     * the item says to share it. For title "Song", artist "A" and year "1999" without album, the
     * text is "Song (A, 1999)". An untitled item gives its uri alone, a null item an empty string;
     * the result is always passed through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if(item != null) {
            String album;
            if(item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                album = item.album;
                String year = item.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if(artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                if(album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                if(year != null && year.length() > 0) {
                    hasYear = true;
                }

                text = item.title;
                if(hasArtist || hasAlbum || hasYear) {
                    text = item.title + " (";
                    if(hasArtist) {
                        text = text + artist;
                        if(hasAlbum) {
                            text = text + ", " + album;
                        }
                        if(hasYear) {
                            text = text + ", " + year;
                        }
                    } else if(hasAlbum) {
                        text = text + album;
                        if(hasYear) {
                            text = text + ", " + year;
                        }
                    } else if(hasYear) {
                        text = text + year;
                    }

                    text = text + ")";
                }

                if(item.shouldShareUri()) {
                    if(text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.uri;
                }
            } else if(item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Step after the write-settings check in the set-sound chain. The request code doubles as the
     * permission request code, so onRequestPermissionsResult can map 1, 2 or 3 back to a ringtone
     * type; when the permission is already held the sound is set at once and the pending pair
     * cleared.
     */
    private void requestStoragePermissionForRingtone(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the system prompt is only shown after the user accepts the
            // confirm dialog; declining or cancelling clears the pending pair so a later result
            // cannot act on it.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio234037.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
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
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other code
            // sets nothing but still clears the pending pair.
            switch(requestCode) {
                case 1:
                    this.setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, as a list reports for a row no longer bound, are ignored.
        if(position >= 0) {
            this.playTrack(position);
            this.getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Called by the metadata callback through access$3100 once stream statistics arrive, possibly
     * off the main thread. The task and item references are dropped at once so a saved state no
     * longer asks for a refetch, and the dialog work is posted through the handler.
     */
    void showTrackInfo(final AudioItem item, final StreamStats shoutcast) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String lineSeparator;
                    String shoutcastText;
                    // Statistics are shown only when present and not the shared empty instance,
                    // compared by identity. A non-empty song title is placed under the item title
                    // after two line separators; the status, listener counts, peak, maximum and
                    // bitrate each go on their own line.
                    if(shoutcast != null && shoutcast != StreamStats.empty()) {
                        lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = shoutcast.getSongTitle().length() > 0?item.title + lineSeparator + lineSeparator + shoutcast.getSongTitle():item.title;
                        shoutcastText = getString(shoutcast.online != 0?R.string.metadata_status_online:R.string.metadata_status_offline);
                        shoutcastText = shoutcastText + lineSeparator + getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners);
                        shoutcastText = shoutcastText + lineSeparator + getString(R.string.metadata_peak_listeners, shoutcast.peakListeners);
                        shoutcastText = shoutcastText + lineSeparator + getString(R.string.metadata_max_listeners, shoutcast.maxListeners);
                        shoutcastText = shoutcastText + lineSeparator + getString(R.string.metadata_bitrate, shoutcast.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are cleared so onPrepareDialog hides those rows for a
                    // stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * Static entry point that forwards to showTrackInfo with the same item and statistics.
     */
    static void access$3100(Radio234037 radio, AudioItem item, StreamStats stats) {
        radio.showTrackInfo(item, stats);
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back and outside touches, which press neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the service is playing this activity's own playlist; in every
        // other case play shows, so a session of another playlist never offers pause here. Both
        // buttons are looked up lazily.
        boolean showButton = isPlaying && this.isPlaylistPlaying();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showButton) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showButton) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private boolean isNewBadHtml(String url) {
        // A null uri is never new; any other uri is new unless it equals lastBadHtml.
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Asks, through a confirm dialog, to open the system screen that grants this package the
     * write-settings permission; the screen is started with request code 50, which
     * onActivityResult uses to resume the chain at the storage permission step.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.brisarix"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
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

    private void showToast(String message) {
        // Null or empty messages are ignored; otherwise the single reused toast gets the new text.
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    private void applyThemeColor(int textColor) {
        // A textColor of -1 means "derive it": the toolbar theme's text colour is used when the
        // attribute resolves, else the previous themeTextColor stays. The accent starts equal to
        // the text colour and is replaced by the theme's accent when a toolbar theme exists.
        if(textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                this.themeTextColor = textColor;
            }
        } else {
            this.themeTextColor = textColor;
        }

        this.themeAccentColor = this.themeTextColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            this.themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarTheme), this.themeTextColor);
        }

        // Tints play, pause and stop with SRC_IN, so the icons keep their shapes and take the
        // colour, and sets the title and time text to the same colour.
        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.themeTextColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.themeTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.themeTextColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.themeTextColor);
        }

        imageView = (ImageView)this.findViewById(R.id.stop);
        if(imageView != null) {
            imageView.setColorFilter(this.themeTextColor, PorterDuff.Mode.SRC_IN);
        }

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private void setRingtoneOrSound(int trackIndex, int type) {
        // Checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and a phone radio when a ringtone is asked for. Only an item that passes all of
        // them is handed to SetRingtoneService together with the playlist folder and the ringtone
        // type.
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if(item != null) {
                    Intent intent;
                    if(item.type.isLiveStream()) {
                        // getRingtoneTypeName throws for unknown types; the callers here pass only
                        // the ringtone, notification and alarm constants.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if(!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.brisarix.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.brisarix.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.brisarix.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parentChecker with the fixed "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private void setCurrentTimeText(String text) {
        // The time view is looked up once and reused; onStop does not clear it, unlike the title
        // view and seek bar.
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 comes back from the write-settings screen; the result code is not used, the
        // permission is checked directly. When granted and a request is pending, the chain
        // continues to the storage step, otherwise the pending pair is cleared.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermissionForRingtone(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Play hands this playlist to the service and sends its play action with the playlist's
        // current index, or 0 without a playlist. Prev and next go through the service only while
        // it holds this playlist; otherwise the local index moves and the list redraws so the
        // selection shows.
        if(v != null) {
            int id = v.getId();
            Intent intent;
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    // Each control sends an explicit intent naming the service class, with the
                    // action string supplied by the service.
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int lastTrackIndex = 0;
                    if(this.playlist != null) {
                        lastTrackIndex = this.playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.brisarix.extra.TRACK_INDEX", lastTrackIndex);
                    intent.putExtra("com.brisarix.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    this.getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if(id == R.id.prev) {
                if(this.isPlaylistPlaying()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    android.support.v7.widget.RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlaylistPlaying()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    android.support.v7.widget.RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes using the mode read from preferences, the
                // playlist or the service, and persists it.
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
                // or mode counts as OFF, so the first press turns on single-track repeat.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                if(this.playlist != null && this.playlist.repeatMode != null) {
                    repeatMode = this.playlist.repeatMode;
                }
                switch(repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set when the menu was built; -1 marks an entry not built
        // for a track and goes to the superclass. A case that breaks without acting still reaches
        // the final return true, so the selection counts as handled.
        int trackIndex = item.getItemId();
        boolean trackInPlaylist = false;
        if(trackIndex == -1) {
            return super.onContextItemSelected(item);
        } else {
            switch(item.getGroupId()) {
                case 1:
                    if(this.ringtoneAllowed) {
                        // Write-settings is checked before storage: with it granted the chain goes
                        // straight to the storage step, otherwise the settings screen comes first
                        // and onActivityResult continues from there.
                        if(this.canWriteSettings()) {
                            this.requestStoragePermissionForRingtone(1, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(1, trackIndex);
                        }

                        return true;
                    }
                    break;
                case 2:
                    if(this.notificationAllowed) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermissionForRingtone(2, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(2, trackIndex);
                        }

                        return true;
                    }
                    break;
                case 3:
                    if(this.alarmAllowed) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermissionForRingtone(3, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(3, trackIndex);
                        }

                        return true;
                    }
                    break;
                case 4:
                    if(this.shareAllowed) {
                        Intent intent = null;
                        if(this.playlist != null) {
                            AudioItem shareItem = this.playlist.getItem(trackIndex);
                            if(shareItem != null) {
                                String shareText = this.buildNowPlayingText(shareItem);
                                // Falls back to "listening to" plus the station name when the
                                // track yields no text.
                                if(shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, StationNames.getStationName(this, this.stationId));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null) {
                            this.startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    if(this.playlist != null) {
                        AudioItem infoItem = this.playlist.getItem(trackIndex);
                        if(infoItem != null) {
                            infoItem.type.isLiveStream();
                            // Recording the item and showing dialog 3 is all this does;
                            // onPrepareDialog for dialog 3 starts the actual fetch.
                            this.trackInfoItem = infoItem;
                            this.showDialog(3);
                        }
                    }

                    return true;
                case 17:
                    // Stop applies only when the service is playing this playlist and the chosen
                    // row is its current track, so stopping from another row is ignored.
                    if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                        return true;
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(trackIndex);
                    this.getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                case 16:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                        return true;
                    }
                    break;
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        // Resets saved progress to 0. For the service's current track of this
                        // playlist, playback is stopped first; for any other row the progress is
                        // reset only when the cache service is bound, and the list redraws in
                        // either case.
                        if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            this.audioService.stopPlayback();
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                            }

                            trackInPlaylist = true;
                        } else if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                            trackInPlaylist = true;
                        }

                        if(trackInPlaylist) {
                            android.support.v7.widget.RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 11:
                    if(this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(trackIndex);
                        if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            // Fresh request codes keep each download's PendingIntents distinct,
                            // since PendingIntent.getService returns an existing intent for a
                            // matching code. The play intent carries the track index, player type
                            // 3, playlist id, manager prefix, title and a PendingIntent that
                            // reloads "Radio234037_playlist.json", so playback can start once the
                            // file is cached.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = downloadItem.title;
                            Intent playIntent = new Intent("com.brisarix.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.brisarix.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.brisarix.extra.PLAYER_TYPE", 3);
                            if(currentPlaylist != null) {
                                playIntent.putExtra("com.brisarix.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.brisarix.extra.PLAYLIST_MANAGER_PREFIX", Radio234037_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.brisarix.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio234037_PlaylistManager.createLoadIntent(this, "Radio234037_playlist.json");
                            playIntent.putExtra("com.brisarix.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(playPendingIntent != null) {
                                // Uses the bound cache service when available; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true and the play PendingIntent
                                // starts the cache service directly.
                                if(this.audioCacheService != null) {
                                    this.audioCacheService.enqueueDownload(downloadItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.brisarix.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.brisarix.extra.FROM_URI", downloadItem.uri);
                                    cacheIntent.putExtra("com.brisarix.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.brisarix.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    this.startService(cacheIntent);
                                }
                                this.getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                                return true;
                            }

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                case 12:
                    if(this.playlist != null) {
                        AudioItem queueItem = this.playlist.getItem(trackIndex);
                        // Downloads without autoplay, again only for downloadable items that are
                        // not live streams; the intent fallback covers an unbound cache service.
                        if(queueItem != null && queueItem.isDownloadable() && !queueItem.type.isLiveStream()) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.download(queueItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.brisarix.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.brisarix.extra.FROM_URI", queueItem.uri);
                                downloadIntent.putExtra("com.brisarix.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }

                            return true;
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback here,
                    // so with it unbound the case does nothing.
                    if(this.playlist != null && this.audioCacheService != null) {
                        AudioItem cancelItem = this.playlist.getItem(trackIndex);
                        if(cancelItem != null) {
                            this.audioCacheService.cancelDownload(cancelItem.uri);
                            return true;
                        }
                    }
                    break;
                case 19:
                    if(this.playlist != null) {
                        AudioItem deleteItem = this.playlist.getItem(trackIndex);
                        if(deleteItem != null) {
                            // Deletes the cached copy through the bound service, or through a
                            // DELETE intent when it is not bound.
                            if(this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(deleteItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.brisarix.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.brisarix.extra.FROM_URI", deleteItem.uri);
                                this.startService(deleteIntent);
                            }

                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls stub is inflated before the buttons are looked up, the list
        // is set up before any playlist is shown, and restored state is read before the load
        // request so its age limit can depend on it.
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio234037_activity_title);
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own ids, so the play, pause and stop buttons
            // defined there can be found below.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if(stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // The recycler view is used without a null check here and in later handlers, so the
        // audio_main layout must provide it.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.stationId == -1) {
            this.stationId = StationNames.getStationId(this);
        }

        boolean showTrackInfo = false;
        if(savedInstanceState != null) {
            // Track info counts as being restored when the dialog was showing or a fetch was in
            // progress; either case also makes the playlist request below ask for a zero age
            // limit.
            boolean restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts the last status text back in the title view before any broadcast arrives.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            showTrackInfo = restoringTrackInfo;
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if(intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay is wanted only on a fresh start not opened from a notification; after
        // recreation or from a notification the current session is left alone.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is not busy, an expandable list is requested by LOAD and a plain one is
        // built in place from the resource arrays; when it is already busy, flags are set only on
        // a fresh start and a running expansion shows the refresh animation.
        if(!Radio234037_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio234037_track_types, R.array.Radio234037_track_files);
            if(this.playlistExpandable) {
                this.needRefresh = true;
                long maxAge = 0L;
                // The age limit is one day, 86,400,000 ms, unless track info is showing or being
                // restored, when 0 is sent instead.
                if(!this.showingTrackInfo && !showTrackInfo) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }

                Intent loadIntent = new Intent("com.brisarix.Radio234037.PlaylistManager.action.LOAD", null, this, Radio234037_PlaylistManager.class);
                loadIntent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", "Radio234037_playlist.json");
                loadIntent.putExtra("com.brisarix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(loadIntent);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio234037/radio_playlist_804846_516441_234037";
                Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(this, R.array.Radio234037_track_files, R.array.Radio234037_track_titles, R.array.Radio234037_track_descriptions, R.array.Radio234037_track_types);
                loadedBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedBuilder.shuffleMode = this.getShuffleMode();
                loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name becomes the playlist id, the same id expandPlaylist gives its
                // skeleton.
                loadedBuilder.id = this.getClass().getName();
                this.playlist = loadedBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio234037_track_types, R.array.Radio234037_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            if(Radio234037_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)this.getSystemService("window");
        Display defaultDisplay = windowManager.getDefaultDisplay();
        if(defaultDisplay != null) {
            // The rotation is read once here and kept in lastRotation.
            this.lastRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyThemeColor to take colours from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        this.applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll position; OK and cancel both end
        // showingTrackInfo.
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new android.support.v7.app.AlertDialog.Builder(this)).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling dialog 3 stops the fetch and removes the dialog, so the next
                // showDialog(3) builds a fresh one and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With sharing visible the share item is pinned as an action with its icon; otherwise it
        // is removed.
        if(this.shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only while a refresh is possible, and a pending animation
        // request starts now that the item exists; otherwise the stored item is dropped so
        // startRefreshAnimation defers.
        if(this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels an unfinished fetch so its callback does not reach a destroyed activity, and
        // drops the service reference.
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle choices set handled to false, so after switching the mode they still go to the
        // superclass; repeat choices count as handled only with a playlist present.
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share:
                String statusText = "";
                // Prefers the service's now-playing text unless it is empty or the no_track
                // string, then appends the current item's uri when that item asks for it; without
                // a current track, the playlist's current item is described instead, and the
                // station name is the last fallback.
                if(this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        statusText = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentTrackInfo = this.audioService.getCurrentItem();
                    if(currentTrackInfo != null && currentTrackInfo.shouldShareUri()) {
                        if(statusText.length() > 0) {
                            statusText = statusText + " ";
                        }

                        statusText = statusText + currentTrackInfo.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    statusText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if(statusText.length() == 0) {
                    statusText = this.getString(R.string.listening_to, StationNames.getStationName(this, this.stationId));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", statusText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before the expansion replaces the list, then starts
                // it.
                this.savePlaybackState();
                this.expandPlaylist();
                this.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
        }

        if(!handled) {
            if(super.onOptionsItemSelected(item)) {
                return true;
            }

            handled = false;
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playback state on every pause, so they persist even if the
        // process is killed later.
        this.savePlaybackState();
        this.configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView tv;
        switch(id) {
            case 2:
                // Each section has a heading, a line and a text view, shown only when its text is
                // non-empty and hidden as a group otherwise; a missing title falls back to
                // track_has_no_title.
                if(this.showingTrackInfo && this.trackInfoView != null) {
                    tv = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if(tv != null) {
                        tv.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
                    }

                    View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if(headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if(lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if(tv != null) {
                            tv.setText(this.trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if(lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView.findViewById(R.id.album_heading);
                    lineView = this.trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if(headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if(lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if(tv != null) {
                            tv.setText(this.trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if(lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView.findViewById(R.id.year_heading);
                    lineView = this.trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if(headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if(lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if(tv != null) {
                            tv.setText(this.trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if(lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if(headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if(lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if(tv != null) {
                            tv.setText(this.trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if(lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView.findViewById(R.id.description_heading);
                    lineView = this.trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if(headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if(lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if(tv != null) {
                            tv.setText(this.trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // The scroll is posted so it runs after the dialog lays out;
                                // scrolling at once would act on a view not yet measured and lose
                                // the restored position.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if(lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Picks a fetch by item kind: a live stream gets a metadata fetch when its uri is
                // new, otherwise empty statistics are shown at once; a bundled asset is read from
                // the app's assets, and anything else is read from its uri.
                AudioItem selectedItem = this.trackInfoItem;
                if(selectedItem != null) {
                    if(selectedItem.type.isLiveStream()) {
                        if(this.isNewBadHtml(selectedItem.uri)) {
                            this.trackInfoItem = selectedItem;
                            Radio234037MetadataCallback metadataCallback = new Radio234037MetadataCallback(this, selectedItem);
                            MetadataFetchTask task = new MetadataFetchTask(metadataCallback);
                            this.trackInfoTask = task;
                            task.execute(new String[]{selectedItem.uri});
                        } else {
                            this.showTrackInfo(selectedItem, StreamStats.empty());
                        }
                    } else {
                        this.trackInfoItem = selectedItem;
                        Radio234037TrackInfoCallback infoCallback = new Radio234037TrackInfoCallback(this, selectedItem);
                        if(selectedItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                            this.trackInfoTask = assetTask;
                            try {
                                String fileName = selectedItem.uri;
                                String folder = this.playlist.folder;
                                // The playlist folder prefixes the asset name: folder "music" and
                                // uri "a.mp3" give "music/a.mp3", while an empty or null folder
                                // gives "a.mp3".
                                String assetName = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetName)});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // a runnable is posted that shows the dialog with only title and
                                // description.
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.trackInfoItem = null;
                                if(this.handler != null) {
                                    this.handler.post(new Radio234037TrackInfoRunnable(this, selectedItem));
                                }
                            }
                        } else {
                            StreamInfoTask fileTask = new StreamInfoTask(infoCallback);
                            this.trackInfoTask = fileTask;
                            fileTask.execute(new String[]{selectedItem.uri});
                        }
                    }
                } else if(this.handler != null) {
                    // With no item to fetch, an error runnable is posted through the handler
                    // instead.
                    this.handler.post(new Radio234037TrackErrorRunnable(this));
                }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 set the sound for the stored track index only when the first result was
        // granted; any other code goes to the superclass. The pending pair is cleared in every
        // case, granted or not.
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag again.
        this.configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch is in progress, which is how onCreate tells whether
        // to treat track info as being restored.
        if(this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        View scrollView;
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // key is not written and onCreate falls back to 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reads the playback mode preference on every start into streamMode.
        this.streamMode = PodcastPreferences.getPlaybackMode(this);
        // Binds with a START intent carrying player type 3; serviceBinding blocks a second bind
        // until onStop clears it.
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent startIntent = new Intent("com.brisarix.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.brisarix.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if(!this.cacheServiceBound)
            this.bindService(new Intent("com.brisarix.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        IntentFilter filter;
        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and nulls the field, so start and stop stay paired.
        if(this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.brisarix.broadcast.STATE_CHANGED");
            filter.addAction("com.brisarix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brisarix.broadcast.POSITION_CHANGED");
            filter.addAction("com.brisarix.broadcast.TRACK_CHANGED");
            filter.addAction("com.brisarix.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Radio234037.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.brisarix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brisarix.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Radio234037.SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.brisarix.Radio234037.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brisarix.Radio234037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brisarix.Radio234037.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brisarix.Radio234037.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brisarix.Radio234037.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Radio234037.PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls from a service already bound; on a first start this does nothing
        // until the connection completes.
        this.updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving it.
        if(this.playlistExpandable && !Radio234037_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // serviceBinding is reset along with serviceBound so the next onStart binds again.
        if(this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if(this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropping the cached title view and seek bar makes them be looked up again, and a null
        // title view makes updatePlaybackUi reload the title from the service.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        LinearLayout controls;
        // A vibrant colour of -1 means none was found, so the controls keep their background; the
        // text colour is applied in either case, with -1 again meaning "from the theme".
        if(vibrantColor != -1) {
            this.toolbarColor = vibrantColor;
            controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    private static String getAnalyticsEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio234037_activity_title);
    }

    private boolean hasTelephony() {
        // Counts the device as having a phone unless a TelephonyManager reports PHONE_TYPE_NONE;
        // with no manager it still answers true.
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        if(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }

        return hasTelephony;
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings permission, so the answer is true.
        boolean canWriteSettings = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    private void startRefreshAnimation() {
        // With the refresh item present its action view expands now; otherwise the request is
        // stored for onCreateOptionsMenu to act on.
        boolean startWhenReady = true;
        if(this.refreshMenuItem != null) {
            startWhenReady = false;
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = startWhenReady;
    }

    private void stopRefreshAnimation() {
        // Clearing the flag also cancels a deferred start, so a later menu creation does not
        // restart the animation.
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    private void updatePlaybackUi() {
        // Acts only when the service holds this playlist. The title is reloaded only when no title
        // view is cached yet; the elapsed time shows TimeFormatter's text or "0:00" for a position
        // of -1, and a progress tick is scheduled while playing.
        if(this.audioService != null && this.isPlaylistPlaying()) {
            if(this.audioService.hasCurrentTrack()) {
                if(this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int seconds = this.audioService.getPosition();
                String timeText;
                if(seconds != -1) {
                    timeText = TimeFormatter.format(seconds);
                } else {
                    timeText = "0:00";
                }

                this.setCurrentTimeText(timeText);
                if(this.audioService.isPlaying()) {
                    if(this.currentTimeView != null) {
                        this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
                    }
                }
            } else {
                this.setCurrentTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    private void expandPlaylist() {
        // A skeleton playlist with the same path, modes and id as the in-place build is handed to
        // the manager, along with the resource array ids and file name; the manager saves after
        // expanding and answers with PLAYLIST_EXPANDED or ERROR.
        Intent expandIntent = new Intent("com.brisarix.Radio234037.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio234037_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio234037/radio_playlist_804846_516441_234037";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio234037_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.brisarix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio234037_track_files);
        expandIntent.putExtra("com.brisarix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio234037_track_titles);
        expandIntent.putExtra("com.brisarix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio234037_track_descriptions);
        expandIntent.putExtra("com.brisarix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio234037_track_types);
        expandIntent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", "Radio234037_playlist.json");
        expandIntent.putExtra("com.brisarix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        // Without a recycler view nothing can be shown, so the autoplay check below is skipped as
        // well.
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio234037));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Restores the scroll position saved by savePlaybackState, defaulting to the top.
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if(preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if(this.playlist != null && this.audioService != null) {
            boolean samePlaylist;
            // The labelled block plays the requested track when the service is stopped, or paused
            // on another playlist; a playing service, or one paused on this playlist, is left
            // alone. The request is cleared either way.
            if(this.autoPlayTrack >= 0) {
                label53: {
                    samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if(!this.audioService.isStopped()) {
                        if(!this.audioService.isPaused()) {
                            break label53;
                        }

                        if(samePlaylist) {
                            break label53;
                        }
                    }

                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            } else if(this.autoPlayPending) {
                // Same rule for a pending autoplay, which starts at track 0.
                samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }

                this.autoPlayPending = false;
            }
        }

    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Precedence: the saved preference, then the activity's playlist, then the service, then
        // SEQUENTIAL. valueOf throws for a stored name that is not a mode.
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = this.getSharedPreferences("com.brisarix.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        if(savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
        }

        if(shuffleMode == null) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void savePlaybackState() {
        if(this.layoutManager != null) {
            // Saves the first fully visible row, 0 when none is; commit writes synchronously, so
            // the value is on disk before onPause returns.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(this.playlist != null) {
                        // Playback state and current track are stored only when a playlist exists;
                        // the list position is written either way.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    private boolean isPlaylistPlaying() {
        // True whenever the service holds the same playlist as this activity, whether it is
        // playing, paused or stopped.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.brisarix.Radio234037.PlaylistManager.action.SAVE", null, this, Radio234037_PlaylistManager.class);
        saveIntent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", "Radio234037_playlist.json");
        // The playlist is passed through the manager's static slot, which must be set before the
        // SAVE intent is handled.
        Radio234037_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                // If the service already holds this activity's playlist object, no index moves. A
                // service playlist that is not the same as the new one makes the method return
                // without changing the service; otherwise the service's current track is located
                // in the new list.
                if(!servicePlaylist.equals(this.playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only when it still points at the service's
                    // current item; otherwise the item is searched by identity and then by uri.
                    // For example, a track moved from index 4 to 6 by an expansion is found at 6.
                    if(currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = this.audioService.getCurrentItem();
                        if(currentAudioItem != null) {
                            currentIndex = newPlaylist.indexOf(currentAudioItem);
                            if(currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new playlist takes the service's playback state, so the list shows playing
                // or paused correctly after the swap.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode is set on both playlist objects, which may differ, and persisted so
        // getShuffleMode returns it on the next launch.
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist audioPlaylist = null;
        if(this.audioService != null) {
            audioPlaylist = this.audioService.getPlaylist();
        }

        if(audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = this.getSharedPreferences("com.brisarix.AudioActivity", Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Repeat goes through the service method, then to the local playlist, and is saved under
        // REPEAT_MODE.
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences preferences = this.getSharedPreferences("com.brisarix.AudioActivity", Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    private void setTrackTitle(String text) {
        // statusText is stored first so the text survives recreation even when no title view
        // exists yet.
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    private void playTrack(int index) {
        // The local index is set before the service is told to play, and the item comes from the
        // adapter; without an adapter item or a service, only the index changes.
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if(adapter != null) {
            audioItem = adapter.getItem(index);
        }

        if(audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.brisarix.extra.TRACK_INDEX", index);
            this.startService(playIntent);
            // Clearing the cached title view makes updatePlaybackUi load the new track's title.
            this.trackTitleView = null;
            // With the service not yet bound, the play intent also binds it, and the connection
            // callback updates the UI; otherwise the UI updates now.
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }

        }
    }

    private String getRingtoneTypeName(int type) {
        // Throws IllegalArgumentException for any type besides the three ringtone constants.
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // All broadcasts are ignored unless the service holds this playlist, so another
            // player's events never change these controls.
            if(Radio234037.this.isPlaylistPlaying()) {
                if("com.brisarix.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.brisarix.extra.STATE");
                    intent.getIntExtra("com.brisarix.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state name.
                    switch(AudioService.PlaybackState.valueOf(stateName)) {
                        case Playing:
                            Radio234037.this.updatePlaybackUi();
                            Radio234037.this.updatePlayPauseButtons(true);
                            if(Radio234037.this.blinkTimer != null && Radio234037.this.currentTimeView != null) {
                                Radio234037.this.blinkTimer.stop();
                                Radio234037.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Pausing shows play and starts the blink; playing, preparing and
                            // stopping stop it and force the time visible, so the blink never
                            // leaves it hidden.
                            Radio234037.this.updatePlayPauseButtons(false);
                            if(Radio234037.this.blinkTimer != null) {
                                Radio234037.this.blinkTimer.start();
                            }
                            break;
                        case Preparing:
                            if(Radio234037.this.audioService != null) {
                                Radio234037.this.setTrackTitle(Radio234037.this.audioService.getNowPlayingText());
                            }

                            Radio234037.this.updatePlayPauseButtons(true);
                            if(Radio234037.this.blinkTimer != null && Radio234037.this.currentTimeView != null) {
                                Radio234037.this.blinkTimer.stop();
                                Radio234037.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if(Radio234037.this.seekBar != null) {
                                Radio234037.this.seekBar.setProgress(0);
                            }

                            Radio234037.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if(Radio234037.this.seekBar == null) {
                                Radio234037.this.seekBar = (SeekBar)Radio234037.this.findViewById(R.id.seekbar);
                            }

                            if(Radio234037.this.seekBar != null) {
                                Radio234037.this.seekBar.setProgress(0);
                            }

                            Radio234037.this.setCurrentTimeText("0:00");
                            Radio234037.this.updatePlayPauseButtons(false);
                            if(Radio234037.this.blinkTimer != null && Radio234037.this.currentTimeView != null) {
                                Radio234037.this.blinkTimer.stop();
                                Radio234037.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // On stop, the title is cleared unless it already shows the no_track
                            // text.
                            if(Radio234037.this.statusText != null && !Radio234037.this.statusText.equals(Radio234037.this.getString(R.string.no_track))) {
                                Radio234037.this.setTrackTitle("");
                            }
                    }

                    // Every state change resyncs cache states and redraws the list so row
                    // indicators follow the player.
                    Radio234037.this.syncCache();
                    android.support.v7.widget.RecyclerView.Adapter adapter = Radio234037.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.brisarix.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Radio234037.this.seekBar != null) {
                        int position = intent.getIntExtra("com.brisarix.extra.SEEK_POSITION", 0);
                        Radio234037.this.seekBar.setProgress(position);
                        String timeText1 = TimeFormatter.format(position);
                        Radio234037.this.setCurrentTimeText(timeText1);
                    } else {
                        int position = intent.getIntExtra("com.brisarix.extra.SEEK_POSITION", 0);
                        String timeText2 = TimeFormatter.format(position);
                        Radio234037.this.setCurrentTimeText(timeText2);
                    }
                } else if("com.brisarix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.brisarix.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string. A non-empty text is replaced with
                    // "" while the service is stopped and the status is not no_track; for example,
                    // a late title sent after stop leaves the title blank.
                    if(trackTitle != null && trackTitle.length() != 0) {
                        if(Radio234037.this.audioService != null && Radio234037.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio234037.this.statusText != null && !Radio234037.this.statusText.equals(Radio234037.this.getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    } else {
                        trackTitle = Radio234037.this.getString(R.string.no_track);
                    }

                    Radio234037.this.setTrackTitle(trackTitle);
                } else if(!"com.brisarix.broadcast.TRACK_CHANGED".equals(action) && "com.brisarix.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.brisarix.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Radio234037.this.setTrackTitle(errorMessage);
                    }
                }

            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by syncCache before execute; every method here reads the activity through it.
         */
        Radio234037 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needAdapterNotify = false;
            if(this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                AudioItem currentAudioItem;
                if(this.activity.audioService != null) {
                    boolean isActivePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // With another playlist active, the current item is an empty placeholder; the
                    // current-track branch below also requires isActivePlaylist.
                    if(isActivePlaylist) {
                        currentAudioItem = this.activity.audioService.getCurrentItem();
                    } else {
                        currentAudioItem = AudioItem.empty();
                    }

                    int trackCount = this.activity.playlist.size();

                    // isCancelled is checked each iteration so a newer sync or onStop stops this
                    // loop early.
                    for(int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentTrack = item.matches(currentAudioItem);
                            CacheItem cacheItem;
                            if(this.activity.audioCacheService.containsItem(fromUri)) {
                                cacheItem = this.activity.audioCacheService.getItem(fromUri);
                                if(cacheItem.downloaded) {
                                    if(!cacheEnabled || !this.hasLocalFile(cacheItem)) {
                                        this.activity.audioCacheService.setDownloaded(fromUri, false);
                                        needAdapterNotify = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cacheEnabled && this.hasLocalFile(cacheItem)) {
                                        this.activity.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    needAdapterNotify = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items download automatically when the preference allows
                                // it, but only downloadable items that are not live streams.
                                if(autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isActivePlaylist || !isCurrentTrack)) {
                                    this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    needAdapterNotify = true;
                                }
                            }

                            // The current track is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused; a stopped service leaves its state as set
                            // above.
                            if(isActivePlaylist && isCurrentTrack) {
                                boolean stateChanged = false;
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }

                                    stateChanged = true;
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    stateChanged = true;
                                }

                                if(stateChanged) {
                                    needAdapterNotify = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service bound only the download flags are reconciled; play states
                    // are left as they are.
                    int trackCount = this.activity.playlist.size();

                    for(int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String fromUri = item.uri;
                            if(this.activity.audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(fromUri);
                                if(cacheItem.downloaded) {
                                    if(!cacheEnabled || !this.hasLocalFile(cacheItem)) {
                                        this.activity.audioCacheService.setDownloaded(fromUri, false);
                                        needAdapterNotify = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cacheEnabled && this.hasLocalFile(cacheItem)) {
                                        this.activity.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    needAdapterNotify = true;
                                }
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
            }

            return new Boolean(needAdapterNotify);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needAdapterNotify = (Boolean)result;
            // A cancelled task does not touch the list, so a superseded sync cannot redraw with
            // stale results.
            if(!this.isCancelled()) {
                if(needAdapterNotify && this.activity.recyclerView != null) {
                    android.support.v7.widget.RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

            }
        }

        private boolean hasLocalFile(CacheItem info) {
            boolean hasLocalFile = false;
            // A missing or empty file name, or an unbound cache service, counts as no local file.
            if(this.activity.audioCacheService != null && info.fileName != null && info.fileName.length() > 0) {
                String filename = this.activity.audioCacheService.getFilePath(info.fileName);
                File localFile = new File(filename);
                hasLocalFile = localFile.exists();
            }

            return hasLocalFile;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.brisarix.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.brisarix.SetRingtoneService.ERROR".equals(action)) {
            }
        }

        public SetRingtoneReceiver() {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.brisarix.Radio234037.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateServicePlaylist = false;
                // Decided before the playlist is replaced, because the check compares the
                // service's list with the old one; an empty service also qualifies.
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    updateServicePlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Radio234037_PlaylistManager.getCurrentPlaylist();
                if(managerPlaylist != null) {
                    // The manager's playlist replaces ours with repeat reset to OFF and the saved
                    // shuffle mode, is synced into the service, shown, saved and, when decided
                    // above, handed to the service.
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if(updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // A paused session of this list restarts the blink, since no Paused broadcast
                    // accompanies a reload.
                    if(audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            } else if("com.brisarix.Radio234037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by expansion.
                expandPlaylist();
            } else if("com.brisarix.Radio234037.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as a load, without saving here since the expansion request already
                // asks the manager to save, and the refresh animation stops afterwards.
                boolean updateServicePlaylist = false;
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    updateServicePlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Radio234037_PlaylistManager.getCurrentPlaylist();
                if(managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if(updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if("com.brisarix.Radio234037.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if("com.brisarix.Radio234037.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.brisarix.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    // valueOf throws for an unknown status name. Only an expansion error stops the
                    // refresh animation; load and save errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            return;
                    }
                }
            }

        }
    }
}
