/*
 * Runs a radio playlist screen. It builds a playlist from resource arrays or asks a playlist
 * manager service to load or expand one, and it lists the tracks in a RecyclerView. Playback goes
 * to a bound AudioService, and download state is kept by a bound AudioCacheService. Clicks, list
 * taps and context-menu items become Intents sent to those services, and local broadcasts handled
 * by AudioServiceReceiver and PlaylistManagerReceiver bring the results back into the UI. When
 * isSameAs matches, the activity and the service share one Playlist instance, so index, shuffle
 * and playback-state changes show in both. onStart binds and registers everything and onStop
 * undoes it, so the service fields can be null between those calls and every use checks them
 * first.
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
 * The activity implements the adapter's track click and track menu callbacks itself, and
 * refreshList passes this activity into the adapter. Taps and long-presses on rows therefore
 * arrive directly at onTrackClick and onCreateTrackMenu, with the row position as the only
 * argument.
 */
public class Radio234036 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    private static boolean enabledByDefault = true;
    private static AndromoActivity.AndromoPreferences andromoPreferences = new AndromoActivity.AndromoPreferences();
    /**
     * The value -1 means the station has not been resolved yet. onCreate fills it from
     * StationNames only in that case, and both share paths use it to name the station when no
     * track text is available.
     */
    int stationId = -1;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    View trackInfoView;
    /**
     * Holds the item whose track info is being fetched. It is non-null while a fetch started from
     * the progress dialog is outstanding, and it is saved across recreation under
     * GettingTrackInfo. showTrackInfo, the dialog's cancel listener and onDestroy clear it.
     */
    AudioItem pendingItem;
    /**
     * Holds the running track-info task so that cancelling the progress dialog or destroying the
     * activity can cancel it. showTrackInfo sets it back to null when a result arrives.
     */
    BackgroundTask currentTask;
    /**
     * isNewBadHtml compares stream URIs against this value, and a match skips the metadata fetch
     * for that live stream. It is declared volatile, so a write from any thread is visible to the
     * reads on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Holds the vertical scroll offset of the track info dialog. onSaveInstanceState captures it
     * and onPrepareDialog restores it, and showTrackInfo resets it to 0 for a new item.
     */
    int trackInfoScrollY;
    /**
     * These fields hold the contents of the track info dialog. showTrackInfo fills them, or
     * onCreate restores them, and onPrepareDialog reads them. A null or empty value hides that
     * whole section of the dialog.
     */
    String infoAlbum;
    String infoArtist;
    String infoDescription;
    String infoShoutcast;
    String infoTitle;
    String infoYear;
    private Playlist.PlaylistLoader playlistLoader;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * The handler is created while the activity is constructed, so the runnables it posts run on
     * the main thread. showTrackInfo relies on this to touch views safely when task callbacks call
     * it.
     */
    private final Handler handler = new Handler();
    /**
     * Copies the service's position into the seek bar and the elapsed-time label. It then reposts
     * itself after 1000 ms, but only while the service reports playing, so the loop ends by itself
     * on pause or stop. A position of -1 shows as 0:00. The runnable reposts on the seek bar when
     * one exists and on the time view otherwise.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // The service is null after onDestroy or before binding, and returning here ends the
            // loop without a repost.
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    // The -1 position goes to the seek bar unchanged, next to the 0:00 label.
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(this, 1000);
                }
            }
        }
    };
    /**
     * The playlist shown in the list. It can be replaced by the service's own instance or by one
     * delivered by the playlist manager, so code must read this field each time rather than keep a
     * copy of it.
     */
    private Playlist playlist;
    private boolean retainingInstance;
    /**
     * True when the track resources describe a playlist that the manager service must load or
     * expand. It chooses between the manager path and the resource-built playlist in onCreate, and
     * it turns on saving in onStop and the ad refresh in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification. The first point where both the
     * playlist and the service exist may play track 0, and then the flag is cleared.
     */
    private boolean autoPlayPending;
    /**
     * applyThemeColors overwrites both colours. textColor tints the controls, and
     * toolbarAccentColor follows it unless the toolbar theme supplies an accent.
     */
    private int textColor = ~0x20000000;
    private int toolbarColor;
    private int toolbarAccentColor = ~0x20000000;
    /**
     * On connect, this callback stores the service and refreshes progress, and it restarts the
     * pause blinker when this playlist is paused. It then reconciles the playlists: an empty
     * service receives this playlist, and a service holding the same content replaces the local
     * copy so that both share one instance. Pending auto-play runs after that, followed by a cache
     * sync.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateProgress();
            // This resumes blinking of the time text when the service is already paused on this
            // playlist, which matches what the Paused broadcast does.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Reconciliation needs both objects. When the playlist is not ready yet, the
            // PLAYLIST_LOADED broadcast later calls syncServicePlaylist instead.
            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();

                // The service has nothing queued, so it receives this playlist without starting
                // playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // The content matches, so the activity adopts the service's instance. Index
                    // and state changes made by the service then appear in the list, which the
                    // adapter is told about.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the AutoPlayTrack extra takes priority over the generic
                // auto-play of track 0. Both requests are cleared after this runs.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Track 0 starts only when the service is stopped, or paused on a different
                    // playlist. A playlist already paused here is left as it is.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Set in the cache connection callback. onStart binds only while this is false, and onStop
     * unbinds and clears it.
     */
    private boolean cacheBound;
    /**
     * On connect, this callback calls selectFile and then mergeAndDelete with the two cache file
     * names, and only after both calls does it run syncCache. The sync therefore sees the cache
     * after those steps.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio234036_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };
    /**
     * Cancels any running sync before starting a new one, so only the latest task's result reaches
     * the list, and onPostExecute ignores a task that was cancelled. Each task receives this
     * activity and reads its fields from the background thread.
     */
    private void syncCache() {
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }
    /**
     * serviceBinding stops onStart from calling bindService again while a first bind is pending.
     * playTrack sets it when it rebinds, and onStop resets both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags control the per-track context menu. onCreateTrackMenu adds the ringtone,
     * notification, alarm and share entries only when their flag is true, and
     * onContextItemSelected checks the flags again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action. When true, the share action is
     * pinned to the action bar.
     */
    private boolean shareMenuShown = true;
    /**
     * Each tick flips the elapsed-time view between visible and invisible. It starts while this
     * playlist is paused, and it stops with the view forced visible on Preparing, Playing and
     * Stopped.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * The last text passed to setTrackTitle. It is saved across recreation, and it is compared
     * with the no_track string to decide whether a stop or a new now-playing text should blank the
     * title.
     */
    private String statusText;
    private SetRingtoneReceiver ringtoneReceiver;
    private int rotation = -1;
    private MenuItem refreshMenuItem;
    /**
     * The pending sound type (1 ringtone, 2 notification, 3 alarm) and track position awaiting a
     * permission, where -1 means none. They outlive the confirm dialog, the permission prompt and
     * the write-settings screen, so the request can resume once the permission is granted.
     */
    private int pendingRequestCode = -1;
    private int pendingTrack = -1;
    /**
     * Records a refresh animation requested before the options menu existed. onCreateOptionsMenu
     * starts the animation once it has found refreshMenuItem.
     */
    private boolean progressWhenReady;

    /**
     * Controls whether the refresh action stays in the options menu. It is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefresh;
    /**
     * The track index from the launch intent's AutoPlayTrack extra, or -1 when there is none.
     * Either the service connection or refreshList consumes it once.
     */
    private int autoPlayTrack = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    boolean showingTrackInfo;

    /**
     * Builds share text. The title comes first, followed by any non-empty artist, album and year
     * in parentheses, and then the URI when shouldShareUri allows it. An item without a title
     * contributes only its URI, and a null item contributes an empty name. The result is wrapped
     * in the listening_to string. Example: title Song, artist A, no album and year 1999 gives Song
     * (A, 1999).
     */
    private String describeItem(AudioItem audioItem) {
        String name = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                name = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parentheses appear only when at least one of the three parts exists. The parts
                // are comma-separated in the order artist, album, year, so album Live with year
                // 2001 gives Song (Live, 2001).
                if (hasArtist || hasAlbum || hasYear) {
                    String artistInfo = name + " (";
                    if (hasArtist) {
                        artistInfo += artist;
                        if (hasAlbum) {
                            artistInfo += ", " + album;
                        }
                        if (hasYear) {
                            artistInfo += ", " + year;
                        }
                    } else if (hasAlbum) {
                        artistInfo += album;
                        if (hasYear) {
                            artistInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        artistInfo += year;
                    }
                    artistInfo += ")";
                    name = artistInfo;
                }
                if (audioItem.shouldShareUri()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += audioItem.uri;
                }
            } else {
                String path = audioItem.uri;
                if (path != null && path.length() > 0) {
                    name = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, name);
    }

    /**
     * A themeColor of -1 means the text colour is taken from the toolbar_theme attribute, and any
     * other value is used directly. With -1 and no attribute, textColor keeps its earlier value.
     * The accent is then taken from the toolbar theme with textColor passed in, or equals
     * textColor when there is no theme. Finally the play, pause and stop icons, the title and the
     * time are tinted.
     */
    private void applyThemeColors(int themeColor) {

        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themeContext = ThemeUtils.obtainTheme(this, toolbarTheme);
                themeColor = ThemeUtils.getTextColor(themeContext);
                textColor = themeColor;
            }
        } else {
            textColor = themeColor;
        }
        toolbarAccentColor = textColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themeContext = ThemeUtils.obtainTheme(this, toolbarTheme);
            int toolbarTextColor = textColor;
            toolbarAccentColor = ThemeUtils.getAccentColor(themeContext, toolbarTextColor);
        }

        // Each control may be absent from the inflated layout, so every lookup is null-checked
        // before tinting.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(textColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Negative positions are ignored. Any other position plays that track through playTrack, which
     * also moves the playlist cursor.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * This step of setting a sound requires WRITE_EXTERNAL_STORAGE. The sound type is also used as
     * the permission request code, so onRequestPermissionsResult can map 1, 2 and 3 back to
     * ringtone, notification and alarm. When a rationale is due, a confirm dialog asks first, and
     * declining or cancelling it clears the pending values. When the permission is already held,
     * the sound is set immediately.
     */
    private void setSoundWithPermission(int ringtoneType, int position) {
        pendingRequestCode = ringtoneType;
        pendingTrack = position;
        int permissionState = ContextCompat.checkSelfPermission(Radio234036.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(android.content.DialogInterface dialog, int button) {

                            switch (button) {
                                case android.content.DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio234036.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;

                                case android.content.DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrack = -1;
                                    break;
                            }
                        }
                    },
                    new android.content.DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(android.content.DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrack = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // We already have permission
            switch (ringtoneType) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // The pending state is cleared after acting, so a later result cannot set the same
            // sound a second time.
            pendingRequestCode = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Used when the app cannot write system settings. After the user confirms, it opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * through setSoundWithPermission if the permission was granted there.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        pendingRequestCode = ringtoneType;
        pendingTrack = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(android.content.DialogInterface dialog, int button) {

                    switch (button) {
                        case android.content.DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.brisarix"));
                            startActivityForResult(intent, 50);
                            break;

                        case android.content.DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrack = -1;
                            break;
                    }
                }
            },
            new android.content.DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(android.content.DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrack = -1;
                }
            });
    }

    /**
     * Group ids choose the action in onContextItemSelected, and item ids carry the track position.
     * Group 6 is track info and appears only when the item exists, 1 is ringtone and requires
     * telephony, 2 is notification, 3 is alarm and 4 is share. An invalid position produces an
     * empty menu.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * OK and Cancel share one listener, and callers switch on the button constant. Dismissal by
     * back press or an outside touch goes to cancelListener, which callers use to clear pending
     * state.
     */
    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener listener, android.content.DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();

        dialog.show();
    }

    /**
     * Shows exactly one of play and pause. A playing service counts as playing only when it plays
     * this activity's playlist, so playback started from another screen leaves the play button
     * visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles the control bar, the previous and next buttons, and the shuffle and repeat
     * indicators. Transport actions go to the service as Intents through startService, not as
     * direct method calls.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();

        if (id == R.id.play) {
            // Play gives this playlist to the service and starts it at the list's current index,
            // or at index 0 when there is no playlist. It uses a started-service Intent, so
            // playback continues after onStop unbinds.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int playlistTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.brisarix.extra.TRACK_INDEX", playlistTrack);
                intent.putExtra("com.brisarix.extra.PLAYER_TYPE", 3);
                startService(intent);

                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service only while it plays this playlist.
            // Otherwise they move only the local cursor and redraw the rows without starting
            // playback, and without a playlist they show a toast.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode, and
            // shows a toast naming the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing
            // playlist or mode counts as OFF, so the first tap turns on single-track repeat.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * statusText keeps the text even when the view is missing, so it can be saved and compared
     * later. The view lookup is cached until onStop or playTrack clears it.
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

    private void setTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Moves the playlist cursor first, then asks the service to play that index. Nothing is sent
     * when the adapter has no item at that position or the service is not connected, although the
     * cursor has already moved. Clearing trackTitleView makes the next updateProgress fetch the
     * now-playing text again, because updateProgress sets the title only when that field is null.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(track) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.brisarix.extra.TRACK_INDEX", track);
                startService(intent);

                trackTitleView = null;
                // If the binding has dropped, the activity binds again, and onServiceConnected
                // then refreshes progress. Otherwise progress is refreshed immediately.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateProgress();
                }
            }
        }
    }

    /**
     * Request code 50 returns from the write-settings screen. When the permission was granted and
     * a request is pending, the flow continues to the storage permission step. If it was refused,
     * the pending values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrack != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingTrack);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrack = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int soundType) {
        int id;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(id);
    }

    /**
     * Final checks before the work is handed to SetRingtoneService. External storage must be
     * mounted, the position must point at an existing item, live streams are refused, and
     * ringtones are refused on devices without phone service. Each failure shows a toast naming
     * the sound type and stops.
     */
    private void setAsSound(int position, int ringtoneType) {
        String state = android.os.Environment.getExternalStorageState();

        if (!android.os.Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // SetRingtoneService receives the item, the playlist folder and the
                    // RingtoneManager type. Its outcome is broadcast as RINGTONE_SET or ERROR, and
                    // SetRingtoneReceiver listens for both.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brisarix.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.brisarix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.brisarix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The completion point for track info fetches. It clears the task state at once and sends all
     * view work to the main-thread handler, so it can be called from any thread. When stats are
     * present, the title gains the stream's current song after a blank line, and the stats become
     * a multi-line status text. Artist, album and year are reset to empty for every item.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamStats stats) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is dismissed before the info dialog opens, so the two
                    // are never shown together.
                    removeDialog(3);
                    String shoutcast;
                    // stats is compared by reference with StreamStats.empty(), and only other
                    // values produce the listener and bitrate lines.
                    if (stats != null && stats != StreamStats.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0) {
                            infoTitle = audioItem.title + lineSep + lineSep + stats.getSongTitle();
                        } else {
                            infoTitle = audioItem.title;
                        }
                        // A non-zero online value is shown as online.
                        int statusId = stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        shoutcast = getString(statusId) + lineSep
                            + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSep
                            + getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSep
                            + getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSep
                            + getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        infoTitle = audioItem.title;
                        shoutcast = "";
                    }
                    infoShoutcast = shoutcast;
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Returns true when url is non-null and differs from lastBadHtml. onPrepareDialog uses it to
     * decide whether a live stream's metadata fetch starts.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Requires a bound cache service and a non-empty name, then checks that the file at the
     * service's path exists. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Gives newList to the service while keeping the service's current track selected. When the
     * service holds a different instance with the same content, the index comes from the service
     * list if its item there still matches the current item. Otherwise the current item is looked
     * up in newList, first directly and then by URI. Example: the service list is at 4, but item 4
     * is not the current item, which is found at 7 in newList, so newList moves to 7. A service
     * list with different content returns early and leaves the service untouched.
     */
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.prepare();
                if (!currentList.equals(playlist)) {
                    if (!currentList.isSameAs(newList)) {
                        return;
                    }
                    int index = currentList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            index = newList.indexOf(nowPlaying);
                            if (index == -1) {
                                index = newList.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state whenever the service
                // already had a playlist.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, then stores its name under
     * REPEAT_MODE with commit, which writes synchronously. A null or empty message shows no toast,
     * and the options-menu path relies on this.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.brisarix.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffle is set on both playlist objects, which may be the same instance, and the mode name
     * is stored under PLAYLIST_MODE so getPlaylistMode can read it back on the next build.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.brisarix.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is created lazily and reused, with only its text replaced. Rapid repeated taps
     * therefore update a single toast instead of queueing several.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = android.widget.Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True only when the service is bound and its playlist has the same content as this one.
     * Button state, progress, broadcasts and transport routing all depend on this check.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio234036_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Before API 23 (Android 6.0) writing system settings needed no runtime grant, so this returns
     * true there. From API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            canWrite = true;
        } else {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE means the
     * device has none, which hides the ringtone entry and refuses ringtone requests.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * If the menu item is not there yet, the request is recorded in progressWhenReady for
     * onCreateOptionsMenu. Otherwise the item's action view is expanded at once.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view when it exists, and always drops any deferred start, so a later
     * menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the controls and sets up the list, restores dialog and status state, and reads the
     * auto-play extras. It then either starts the playlist manager or builds the playlist from
     * resources. Theming with -1 runs last, after every control has been inflated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio234036_activity_title);

        // The radio control bar is inflated into the stub. NO_ID keeps the inflated root's own id,
        // and the stub is hidden if inflation returns nothing.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // The station is looked up only once, while stationId still holds its -1 marker.
        if (stationId == -1) {
            stationId = StationNames.getStationId(this);
        }

        boolean gettingTrackInfo;
        // A restored pendingItem means a fetch was running when the activity was recreated. It
        // sets gettingTrackInfo, which, like a showing dialog, sets the load age below to 0.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-play applies only to a fresh launch not opened from a notification. Recreation and
        // notification taps leave current playback as it is.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, the activity either requests a load of the
        // saved JSON playlist or builds a fixed playlist from the resource arrays. When the
        // manager is busy, its broadcast will deliver the playlist, so only the expandable and
        // refresh flags and the refresh animation are set up here.
        if (!Radio234036_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio234036_track_types, R.array.Radio234036_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Reload a stale playlist after one day, unless a track info dialog is being restored
                long maxAge = !showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                Intent loadIntent = new Intent("com.brisarix.Radio234036.PlaylistManager.action.LOAD", null,
                    this, Radio234036_PlaylistManager.class);
                loadIntent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", "Radio234036_playlist.json");
                loadIntent.putExtra("com.brisarix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // Non-expandable case: the playlist is built directly from the file, title,
                // description and type arrays, using the saved shuffle mode, repeat OFF and the
                // class name as its id, and refreshList shows it at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio234036/radio_playlist_804846_516441_234036";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio234036_track_files,
                    R.array.Radio234036_track_titles,
                    R.array.Radio234036_track_descriptions,
                    R.array.Radio234036_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // The flags are recomputed only on a fresh launch, because recreation already
                // restored them from the saved bundle.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio234036_track_types,
                    R.array.Radio234036_track_files);
            }
            if (Radio234036_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info from trackInfoView, which onPrepareDialog fills, and closing it
     * either way clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Its cancel
     * stops the fetch task and removes the dialog, so the next showDialog(3) builds it again and
     * onPrepareDialog starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The item id is the track position and the group id is the action. Recognised groups that
     * cannot act fall out of the switch and still return true, so only unknown groups and an item
     * id of -1 reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int position = id;

            id = item.getGroupId();
            // Track info stores the item and shows the progress dialog, and that dialog's
            // onPrepareDialog starts the fetch.
            if (id == 6) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            Intent intent = null;
            switch (id) {
                // Sound actions check the write-settings permission first. When it is granted, the
                // flow goes on to the storage permission step; otherwise the user is sent to grant
                // it.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                        return true;
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                        return true;
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                        return true;
                    }
                    break;

                case 4:
                    // Share sends plain text from describeItem, or the station name when that text
                    // is empty, through ACTION_SEND.
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String description = describeItem(audioItem);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                // Play after download: a PendingIntent for the play action, carrying the track
                // index, playlist id, manager prefix and title, is handed to the cache service. It
                // also carries a nested PendingIntent that reloads the playlist JSON. Each gets
                // its own request code from IdGenerator.next(), because Android treats Intents
                // that differ only in extras as the same PendingIntent.
                case 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {

                            int playbackRequestCode = IdGenerator.next();

                            Playlist currentPlaylist = playlist;
                            String title = trackItem.title;

                            Intent playIntent = new Intent("com.brisarix.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.brisarix.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.brisarix.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.brisarix.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.brisarix.extra.PLAYLIST_MANAGER_PREFIX", Radio234036_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.brisarix.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio234036_PlaylistManager.createLoadIntent(this, "Radio234036_playlist.json");

                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(),
                                loadIntent, 0);
                            playIntent.putExtra("com.brisarix.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent playPendingIntent = PendingIntent.getService(this, playbackRequestCode,
                                playIntent, 0);
                            if (playPendingIntent != null) {

                                // The bound cache service is used directly when available.
                                // Otherwise the same request goes out as a DOWNLOAD Intent with
                                // AUTOPLAY set and the play PendingIntent attached.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(trackItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.brisarix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.brisarix.extra.FROM_URI", trackItem.uri);
                                    cacheIntent.putExtra("com.brisarix.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.brisarix.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(cacheIntent);
                                }

                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;

                // Download only: this uses the same routing as above but with AUTOPLAY false, and
                // only for downloadable, non-live items.
                case 12:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.brisarix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.brisarix.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.brisarix.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                    break;

                // Cancelling a download needs the bound cache service. Without it the case breaks
                // out and still returns true.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                            return true;
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    return true;

                // Pause acts only when the row is the service's current track of this playlist.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                // Stop acts under the same current-track condition as pause.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                // Rewind stops playback when the row is the current track, and it resets the saved
                // progress for the track's URI to 0 whenever the cache service is bound. The list
                // is redrawn only when one of these happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        boolean rewound = false;
                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            rewound = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                // Deletes the cached copy of the track, through the bound service or through a
                // DELETE Intent when the service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(trackItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.brisarix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.brisarix.extra.FROM_URI", trackItem.uri);
                                startService(cacheIntent);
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
        return super.onContextItemSelected(item);
    }

    /**
     * Share stays pinned to the action bar while shareMenuShown is set. The refresh item is kept
     * only when needRefresh is set, and a deferred refresh animation starts as soon as that item
     * has been found.
     */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {

        android.view.MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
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

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Setting handled to false also passes the item to the superclass. Shuffle items always pass
     * on, and repeat items pass on only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share: {
                boolean shouldAddSpace = false;
                String activityDescription = "";

                // Share text first uses the service's now-playing text, unless it is the no_track
                // placeholder, plus the URI when allowed. Without a current service track it uses
                // the local current item, and if the text is still empty it uses the station name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        activityDescription = getString(R.string.listening_to, title);
                        shouldAddSpace = true;
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUri()) {
                        if (shouldAddSpace) {
                            activityDescription += " ";
                        }
                        activityDescription += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    activityDescription = describeItem(playlist.getCurrentItem());
                }
                if (activityDescription.length() == 0) {
                    activityDescription = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, activityDescription);
                startActivity(intent);
                break;
            }

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Refresh saves the scroll position and asks the manager to rebuild the playlist. The
            // refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            default:
                handled = false;
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Saves the scroll position and playback summary each time the activity leaves the foreground,
     * and clears the retain marker set during configuration changes.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the info fields each time it is shown. Dialog 3 starts the fetch for
     * pendingItem, so showing the progress dialog is what starts the work.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each optional section has a heading, a divider line and a text view. All three are
            // shown when the value is non-empty and all are GONE otherwise. The title falls back
            // to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                String trackInfo;
                TextView textView;
                View view;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (infoTitle != null && infoTitle.length() > 0) {
                        trackInfo = infoTitle;
                    } else {
                        trackInfo = getString(R.string.track_has_no_title);
                    }
                    textView.setText(trackInfo);
                }

                view = trackInfoView.findViewById(R.id.artist_heading);
                View view1 = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                view1 = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                view1 = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                view1 = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                view1 = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll restore is posted so it runs after the new text has been laid
                        // out, because before layout the ScrollView has no content height to
                        // scroll into.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams get stream statistics and other items get file metadata. Both paths
            // deliver their result to showTrackInfo through the callback object given to the task.
            AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    boolean isNewBadHtml = isNewBadHtml(audioItem.uri);
                    // A live stream whose URI equals lastBadHtml skips the network fetch, and the
                    // info dialog opens at once with empty stats.
                    if (isNewBadHtml) {
                        pendingItem = audioItem;
                        Radio234036MetadataCallback statsListener = new Radio234036MetadataCallback(this, audioItem);
                        final MetadataFetchTask task = new MetadataFetchTask(statsListener);
                        currentTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamStats.empty());
                    }
                } else {
                    pendingItem = audioItem;

                    Radio234036TrackInfoCallback trackInfoCallback = new Radio234036TrackInfoCallback(this, audioItem);
                    // Assets are opened under the playlist folder when one is set. For example,
                    // folder music and uri a.mp3 open music/a.mp3. A missing asset clears the
                    // fetch state and posts Radio234036TrackInfoRunnable instead.
                    if (audioItem.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(trackInfoCallback);
                        currentTask = task;
                        try {
                            String fullPath = audioItem.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                fullPath = folder + "/" + audioItem.uri;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(fullPath);
                            task.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio234036TrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        final StreamInfoTask streamTask = new StreamInfoTask(trackInfoCallback);
                        currentTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item the error runnable is posted, so the progress dialog does
                // not wait forever.
                handler.post(new Radio234036TrackErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types that setSoundWithPermission passes. An empty or
     * denied result does nothing, and the pending values are cleared in every case, including
     * after unknown codes are passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);

                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);

                }
                break;


            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);

                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // The ad refresh on return to the activity happens only for expandable playlists.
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

    /**
     * Records that the instance is being retained for a configuration change. onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here mirror the reads in onCreate. The dialog's scroll offset is captured only
     * while it is showing; otherwise TrackInfoScrollY is not written and onCreate reads its
     * default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    /**
     * Binds the audio service with the START action and binds the cache service, with guards so
     * that repeated starts do not bind twice. It registers the three local receivers once each.
     * updateProgress runs at the end, although audioService may stay null until the connection
     * callback arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The playback mode is reread on every start, so a preference changed elsewhere takes
        // effect on return.
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !serviceBinding) {

            serviceBinding = true;
            Intent intent = new Intent("com.brisarix.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.brisarix.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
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
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brisarix.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brisarix.SetRingtoneService.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brisarix.Radio234036.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brisarix.Radio234036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brisarix.Radio234036.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brisarix.Radio234036.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brisarix.Radio234036.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateProgress();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services and unregisters the receivers. It also drops cached view references so
     * that later lookups find them again. Unbinding here does not clear audioService, so code that
     * runs after onStop still sees the last service object.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio234036_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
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
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected boolean isParentReachable() {
        return andromoPreferences.isReachable(this, "material");
    }

    /**
     * A darkMutedColor of -1 leaves the control bar background unchanged. The title text colour is
     * passed on to applyThemeColors, where -1 again means the colour comes from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int darkMutedColor, int titleTextColor) {
        if (darkMutedColor != -1) {
            toolbarColor = darkMutedColor;

            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Creates the adapter on first use or hands it the current playlist, scrolls to the listIndex
     * saved by savePosition, and then handles auto-play. Example: with autoPlayTrack 2 and the
     * service stopped, track 2 plays; if the service is playing anything, the request is dropped.
     * When neither auto-play request is set, the method returns before clearing autoPlayPending.
     */
    private void refreshList() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio234036);
            recycler.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play needs both a playlist and a connected service. Otherwise the requests stay
        // pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Returns the saved shuffle mode if there is one. Otherwise it falls back to the local
     * playlist, then to the service, then to SEQUENTIAL. The stored text must be a ShuffleMode
     * constant name, as setPlaylistMode writes it with name(), because valueOf throws on any other
     * text.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getSharedPreferences("com.brisarix.AudioActivity", Context.MODE_PRIVATE);
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Hands the manager a playlist built with the radio path, the saved shuffle mode, repeat OFF
     * and the class name as id. It then asks the manager to expand it from the four resource
     * arrays and save the result to the JSON file. setCurrentPlaylist must come before
     * startService so the manager finds this playlist when it handles the Intent.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brisarix.Radio234036.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio234036_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio234036/radio_playlist_804846_516441_234036";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio234036_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.brisarix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio234036_track_files);
        intent.putExtra("com.brisarix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio234036_track_titles);
        intent.putExtra("com.brisarix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio234036_track_descriptions);
        intent.putExtra("com.brisarix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio234036_track_types);
        intent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", "Radio234036_playlist.json");
        intent.putExtra("com.brisarix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, under listIndex in
     * the activity's private preferences. When a playlist exists, it also stores the playback
     * state name and the current index. refreshList reads listIndex back.
     */
    private void savePosition() {
        int firstItem;

        if (layoutManager != null) {
            firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Acts only while the service plays this playlist. It sets the title only when trackTitleView
     * is null, shows the position or 0:00, and starts progressRunnable one second later while
     * playing. The play and pause buttons are then synced with the service's state.
     */
    private void updateProgress() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is passed through the manager's static slot before the SAVE Intent is sent, so
     * the manager saves this instance to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brisarix.Radio234036.PlaylistManager.action.SAVE", null, this,
            Radio234036_PlaylistManager.class);
        intent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME",
            "Radio234036_playlist.json");
        Radio234036_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService. onStart registers it
     * and onStop unregisters it.
     */
    public class SetRingtoneReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.brisarix.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brisarix.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED install the delivered playlist,
     * NOT_LOADED falls back to expanding, and ERROR can stop the refresh animation.
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brisarix.Radio234036.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // serviceUsesPlaylist is worked out against the old playlist before the field is
                // replaced. A service with no playlist counts as using it, so it receives the new
                // one.
                boolean serviceUsesPlaylist = false;

                if (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    serviceUsesPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager hands the playlist over through its static current-playlist slot,
                // not through the Intent. The loaded list always gets repeat OFF and the saved
                // shuffle mode.
                Playlist loadedPlaylist = Radio234036_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateProgress();
                    // The blinker is restarted if the service turns out to be paused on the newly
                    // adopted playlist, as onServiceConnected does.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.brisarix.Radio234036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, a fresh one is built by expansion, and
                // that expansion saves its result.
                expandPlaylist();
            } else if ("com.brisarix.Radio234036.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded playlist is adopted in the same way as a loaded one, but without
                // saving here, because the expand request already asked the manager to save. The
                // refresh animation stops even when no playlist was delivered.
                boolean serviceUsesPlaylist = false;

                if (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    serviceUsesPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist sourcePlaylist = Radio234036_PlaylistManager.getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    playlist = sourcePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.brisarix.Radio234036.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error changes the UI, by stopping the refresh animation.
                // PlaylistStatus.valueOf requires the STATUS extra to be a constant name.
                String statusString = intent.getStringExtra("com.brisarix.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the service's
     * current playback, off the main thread. It returns whether anything changed so that
     * onPostExecute can redraw the rows. The activity field must be set before execute.
     */
    final class CacheSyncTask extends android.os.AsyncTask {

        Radio234036 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed = false;

            // Without a playlist or a bound cache service nothing is checked, and false is
            // returned.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean queueEnabled = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service plays another playlist, the rows are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked on every iteration so that the cancel(true) from syncCache or
                        // onStop stops the loop promptly.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A downloaded flag survives only if caching is enabled and the
                                // file still exists. In the other direction, a DOWNLOADED state
                                // without the flag gets the flag set when the file is present, and
                                // otherwise falls back to NONE.
                                if (cacheItem.downloaded) {
                                    boolean keepDownloaded = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!keepDownloaded) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepDownloaded = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (keepDownloaded) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading when auto-download is on, if they
                                // are downloadable and not live. A PLAYING or STREAMING mark on
                                // anything except the service's current item becomes STOPPED.
                                if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    boolean isRemote = item.type.isLiveStream();
                                    if (item.isDownloadable() && !isRemote) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentList || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's cache state follows the service: STREAMING or
                            // PLAYING while playing, and PAUSED while paused. A stopped service
                            // leaves the state unchanged.
                            if (isCurrentList && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState newState;
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.cacheService.setItemStatus(uri, newState);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the downloaded-flag repair runs. The
                    // continue statements skip setting changed for items that were left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean keepDownloaded = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (keepDownloaded) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepDownloaded = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (keepDownloaded) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new java.lang.Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. It redraws the list only when something changed and the task
         * was not superseded or cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recycler != null) {
                android.support.v7.widget.RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(android.content.Context context, Intent intent) {
        }
    }

    /**
     * Turns AudioService broadcasts into title, time, seek bar, button and blinker updates. Every
     * action is ignored unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.brisarix.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.brisarix.extra.STATE");
                intent.getIntExtra("com.brisarix.extra.PLAYER_TYPE", 0);
                // valueOf requires the STATE extra to be a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // On Preparing, the new now-playing text is shown and the pause button appears
                    // early. The blinker stops with the time visible, and progress is reset to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // On Playing, progress and the buttons are refreshed, which also restarts the
                    // one-second progress loop, and blinking stops.
                    case Playing:
                        updateProgress();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // On Paused, the play button is shown and the elapsed time blinks.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // On Stopped, progress and time are reset, blinking stops, and the title is
                    // blanked unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // After any state change, the cache marks for playing, paused and stopped are
                // resynced and the rows are redrawn.
                syncCache();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brisarix.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar moves when it exists, and the time text is always updated from the
                // SEEK_POSITION extra.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.brisarix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.brisarix.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.brisarix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. While the service is stopped, new text is replaced by
                // an empty title unless no_track is already showing.
                String message = intent.getStringExtra("com.brisarix.extra.NOW_PLAYING_TEXT");
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                    && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    message = "";
                }
                setTrackTitle(message);
            } else if ("com.brisarix.broadcast.ERROR".equals(action)) {
                // An error replaces the title with the service's message, and a broadcast without
                // a message is ignored.
                String errorMessage = intent.getStringExtra("com.brisarix.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
