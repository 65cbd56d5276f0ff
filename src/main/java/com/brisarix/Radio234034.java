/*
 * Shows one radio station's playlist in a RecyclerView and controls its playback through a bound
 * AudioService, with a second bound AudioCacheService that tracks downloads and cache state.
 * onCreate builds the playlist either straight from resource arrays or by asking
 * Radio234034_PlaylistManager to load or expand it, and the result arrives later as a local
 * broadcast. onStart binds both services and registers three local receivers, and onStop saves,
 * unbinds and unregisters them. The service connections, the receivers and CacheSyncTask all read
 * and replace the shared fields playlist, audioService and audioCacheService. Track details take
 * two steps: a context-menu choice stores pendingTrackItem and shows a progress dialog whose
 * preparation starts a background fetch, and the fetch's callback ends in showTrackInfo, which
 * fills the trackInfo fields and opens the info dialog.
 */
package com.brisarix;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
import java.util.concurrent.TimeUnit;

/**
 * Activity that shows the radio playlist and controls its playback.
 */
public class Radio234034 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener
{
    /**
     * Created in onCreate. Its first fully visible row is written to preferences by
     * savePlaylistPosition, and setupAdapter scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Set only when the options menu keeps its refresh item, otherwise null. While it is null,
     * showRefreshProgress stores the request in refreshProgress instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. It stays null until
     * the first connection, so most uses test it first.
     */
    private AudioService audioService;
    /**
     * Stays -1 until onCreate resolves it through StationNames. The station name is used as share
     * text when no track text is available.
     */
    int stationId = -1;
    /**
     * True while the track-info dialog is meant to be visible. It is saved across recreation, and
     * the dialog's OK and cancel handlers set it back to false.
     */
    boolean showingTrackInfo;
    /**
     * Set before bindService so that a second onStart does not bind again before
     * onServiceConnected arrives. onStop resets it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    private boolean serviceBound = false;
    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart registers
     * it when the field is null, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Set by the cache connection. onStart binds the cache service only while this is false.
     */
    private boolean cacheBound = false;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True when the playlist goes through the playlist manager, which loads, expands and saves it.
     * False when onCreate builds it directly from resource arrays. It is kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set in onCreate and
     * restored from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Read from the starting intent's "AutoPlayTrack" extra. It is used once, after the service
     * connects or the adapter is set, and then reset to -1 so playback does not restart on the
     * next callback.
     */
    private int autoPlayTrack = -1;         // Index of track to auto-play on start
    /**
     * True only on a fresh launch that did not come from a notification tap. Like autoPlayTrack,
     * it is cleared once it has been used.
     */
    private boolean autoPlayOnStart;
    /**
     * These flags decide which entries onCreateTrackMenu adds and whether onContextItemSelected
     * acts on them. The ringtone entry also needs a cellular phone.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Remembers a refresh-progress request made before the refresh menu item existed.
     * onCreateOptionsMenu replays it, and it is kept in the saved state.
     */
    private boolean refreshProgress;
    /**
     * Ringtone request waiting for a permission answer: the type code (1 ringtone, 2 notification,
     * 3 alarm) and the track index. -1 in both means no request is pending. Both survive the
     * permission dialog and the settings-screen round trip.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;

    private Playlist playlist;
    /**
     * Set to null when the cache service disconnects.
     */
    private Playlist.PlaylistLoader cacheLoader;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * A single Toast is created once and reused, so a new message replaces the one on screen
     * instead of waiting behind it.
     */
    private Toast toast = null;
    // -536870913 marks a color that has not been set yet
    private int baseColor = -536870913;
    /**
     * Starts at the same unset marker as baseColor. applyThemeColor derives it from the toolbar
     * theme, with baseColor as the fallback.
     */
    private int accentColor = -536870913;
    /**
     * Swatch color from onToolbarSwatchReady, used as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Toggled on each blinker tick, so the time text switches between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Set true when the activity hands over a non-configuration instance, and reset in onPause.
     */
    private boolean retainedInstance;

    /**
     * Root view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills its
     * fields, and onSaveInstanceState reads its scroll position.
     */
    View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. It is saved when the dialog is shown and
     * restored after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text sections of the info dialog, filled by showTrackInfo and saved across recreation. An
     * empty or null section is hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is saved in the instance state, so the fetch starts
     * again when the progress dialog is prepared after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Background fetch for track details. It is cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    BackgroundTask pendingTask;
    /**
     * Compared with an item's URI in isNewTrackInfo. It is volatile so that a write from another
     * thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    private String statusText;      // Used to store a "status" track title, e.g. "Downloading"

    /**
     * Request code for the system write-settings screen, kept apart from the permission request
     * codes 1 to 3.
     */
    private final static int REQUEST_CHANGE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The one CacheSyncTask currently in use. syncCache cancels it before starting a new one.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheService audioCacheService;

    private static boolean firstRun = true;
    /**
     * Shared static helper that isParentReachable asks whether the parent activity can be reached.
     */
    private static AndromoActivity.AndromoPreferences parentChecker = new AndromoActivity.AndromoPreferences();

    /**
     * Display rotation captured in onCreate. It stays -1 if there is no default display.
     */
    private int rotation = -1;

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to the AudioService, cast the IBinder and get the AudioService instance
            ServiceBinder binder = (ServiceBinder)service;
            // The binder holds a reference to the service instance, and get() takes the service
            // out of it.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // The UI is refreshed as soon as the service is available, because the onStart call
            // made before this point found no service.
            updatePlaybackUi();
            // If this playlist is already paused in the service, the time text starts blinking
            // straight away to match the paused state.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                // The service has no playlist yet, so it takes this one without starting playback.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(serviceList)) {
                    // The service already plays an equal playlist. The service's instance replaces
                    // the local one so that both share the same current index and state, and the
                    // adapter is pointed at it so the rows show that shared state.
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // An explicit track from the intent takes precedence over autoPlayOnStart. Both
                // flags are cleared, so a later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    // Playback starts at the first track only if the service is stopped, or paused
                    // on a different playlist. For example, a service paused on this same playlist
                    // is left paused.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // The cache sync runs after every connection, because the task takes a different
            // branch depending on whether audioService is set.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared here. serviceBindRequested is reset in onStop.
            serviceBound = false;
        }
    };

    /** Defines callbacks for cache service binding, passed to bindService() */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to the AudioCacheService, cast the IBinder and get the AudioCacheService instance
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            // The file is selected before mergeAndDelete is called with this activity's cache file
            // name. The sync runs last, once cacheBound and audioCacheService are set.
            audioCacheService.selectFile("audio_cache.dat");

            audioCacheService.mergeAndDelete("Radio234034_cache.dat");

            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The loader belongs to the cache connection, so it is dropped when the connection is
            // lost.
            cacheLoader = null;
        }
    };

    /**
     * Cancels any running sync with interruption before starting a new one, so two tasks never
     * update the same cache entries at once. The owner is set before execute because
     * doInBackground reads it at once.
     */
    private void syncCache() {
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        cacheTask.owner = this;
        cacheTask.execute();
    }

    /** Blinks the current time while playback is paused. */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // The view may not exist yet, and then the tick does nothing.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text, then posts itself again one second later only while the
     * service is playing. The loop therefore ends by itself once playback stops or pauses.
     */
    private Runnable progressTicker = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the position is unknown. The time then reads 0:00,
                    // and the SeekBar clamps the -1 progress to its minimum.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Gets text describing what is currently playing.
     * @param item The audio item.
     * @return Text describing what is currently playing.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String playingTitle = "";
        AudioItem trackItem = item;

        if (trackItem != null) {
            String title = trackItem.title;

            if (title != null && title.length() > 0) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                playingTitle = title;

                // The separator goes in only between parts that are present, so an album with no
                // artist reads "(Album, 2001)" with no leading comma.
                if (hasArtist || hasAlbum || hasYear) {
                    playingTitle += " (";

                    if (hasArtist) {
                        playingTitle += artist;
                        if (hasAlbum) {
                            playingTitle += ", " + album;
                        }
                        if (hasYear) {
                            playingTitle += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        playingTitle += album;
                        if (hasYear) {
                            playingTitle += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        playingTitle += year;
                    }

                    playingTitle += ")";
                }

                // Items that share their URI get it appended after a single space.
                if (trackItem.shouldShareUri()) {
                    if (playingTitle.length() > 0) {
                        playingTitle += " ";
                    }
                    playingTitle += trackItem.uri;
                }
            }
            else {
                String uri = trackItem.uri;

                if (uri != null && uri.length() > 0) {
                    playingTitle = trackItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, playingTitle);
    }

    /**
     * Requests permission to set a ringtone, notification sound or alarm sound.  The results of the
     * request are handled in onRequestPermissionsResult().
     * @param type The ringtone type (1 = ringtone; 2 = notification sound; 3 = alarm sound)
     * @param which The index of the track to set as the ringtone, notification sound or alarm sound.
     */
    private void requestRingtoneSet(int type, int which)
    {
        // Stored before any dialog appears, because the dialog and permission callbacks run later
        // and read these fields.
        pendingRequestCode = type;
        pendingTrackIndex = which;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dlg, int btn)
                            {
                                switch (btn) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reuses pendingRequestCode as the request code, which
                                        // here still holds the type passed in.
                                        ActivityCompat.requestPermissions(Radio234034.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    default:
                                        // Any button other than OK cancels the pending request.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dlg)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // No rationale is needed, so the system dialog is requested straight away with the
                // type as its request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm types. Any
            // other value sets nothing, but the pending request is still cleared below.
            switch (type) {
                case 1:
                    setRingtone(which, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(which, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(which, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows information about a track.
     * @param item The audio item.
     * @param stats The stream stats, if any (specify null if not streaming).
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats)
    {
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Closes the progress dialog that was shown while the details were fetched.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";

                    // StreamStats.empty() is compared by reference, so only that exact empty
                    // instance counts as having no stats.
                    if (stats != null && stats != StreamStats.empty()) {
                        StreamStats streamStats = stats;
                        String newLine = System.getProperty("line.separator");

                        if (streamStats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + streamStats.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        shoutcast = getString(streamStats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, streamStats.currentListeners, streamStats.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, streamStats.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, streamStats.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, streamStats.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Album, artist and year are reset to empty, so onPrepareDialog hides those
                    // three sections for this item.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll offset is reset so a newly shown item starts at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Shows an OK?/Cancel confirmation dialog.
     * @param text The text for the dialog.
     * @param listener Called when the user chooses a button.
     * @param cancelListener Called if the dialog is cancelled.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Updates the state of the Play and Pause buttons.
     * @param forPlayer True to show the controls for the player, false otherwise.
     */
    private void updatePlayPauseButtons(boolean forPlayer)
    {
        boolean showControls = forPlayer && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showControls? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showControls ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Determines whether or not track info is new info or the same as the last bad HTML.
     * @param html The current track info.
     * @return True if the track info is not null and differs from the last bad HTML.
     */
    private boolean isNewTrackInfo(String html)
    {
        boolean isNewHtml = html != null && !html.equals(lastBadHtml);

        return isNewHtml;
    }

    /**
     * Requests permission to allow the app to modify system settings.
     */
    @TargetApi(23)
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        pendingRequestCode = type;      // Define before calling showConfirmDialog()
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @TargetApi(23)
                public void onClick(DialogInterface dlg, int btn)
                {
                    switch (btn) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent changeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings page of this package.
                            changeSettingsIntent.setData(Uri.parse("package:com.brisarix"));
                            startActivityForResult(changeSettingsIntent, REQUEST_CHANGE_WRITE_SETTINGS_PERMISSION);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dlg)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Shows a toast with the specified text.
     * @param text The text to show in the toast.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A baseColor of -1 means the color is taken from the toolbar theme's text color. If that
     * theme attribute is missing, the field keeps its previous value. The parameter shadows the
     * field, so the field is always written through this.baseColor.
     */
    private void applyThemeColor(int baseColor)
    {
        if (baseColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (theme != 0) {
                baseColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, theme));
                this.baseColor = baseColor;
            }
        }
        else {
            this.baseColor = baseColor;
        }

        // The accent falls back to the base color and is replaced only when a toolbar theme is
        // found.
        accentColor = this.baseColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0)
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, theme), this.baseColor);

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN replaces the icon's color with the base color and keeps its alpha, so the
            // icon's shape is preserved.
            playView.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.baseColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.baseColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in this order: external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and, for the ringtone type only, a cellular phone exists.
     * Each failure shows its own long toast. On success the item, its folder and the type go to
     * SetRingtoneService.
     */
    private void setRingtone(int which, int ringtoneType)
    {
        String storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(which) ? playlist.getItem(which) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream has no fixed audio to save, so the message names the
                        // requested ringtone type.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.brisarix.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.brisarix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.brisarix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view once and caches it. The text is dropped if the layout has no such
     * view.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class runs first. The view lookups below rely on the content view set during
        // that step.
        super.onCreate(savedInstanceState);

        // Taken here because onStart registers the receivers through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio234034_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls layout is inflated into the ViewStub. NO_ID leaves the inflated root
            // with its own id, and the stub is hidden if nothing was inflated.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Radio234034.this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Radio234034.this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(Radio234034.this);
        }

        // The list view must exist, because it is used below without a null check. Fixed size lets
        // the RecyclerView skip re-measuring when the adapter content changes.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getStationId(this);
        }

        // Check for saved instance state
        boolean gettingTrackInfo = false;
        // Restores the dialog state, the pending fetch, the status title and the refresh flags
        // from before recreation. A non-null pending item means a details fetch was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The last status title is shown again at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgress = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // Read the auto-play options from the starting intent
        boolean fromNotificationTap = false;
        Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotificationTap = startIntent.getBooleanExtra("fromNotification", false);
        }
        // A rotation brings a saved state, so it does not auto-play again. Starting from a
        // notification tap does not auto-play either.
        autoPlayOnStart = savedInstanceState == null && !fromNotificationTap;

        // Load the playlist
        if (!Radio234034_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio234034_track_types,
                                                  R.array.Radio234034_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While info is shown or being fetched, the load request carries a maximum age of
                // 0 instead of one day.
                long maxAge = showingTrackInfo || gettingTrackInfo ? 0 : PLAYLIST_MAX_AGE_MS;
                Intent intent = new Intent("com.brisarix.Radio234034.PlaylistManager.action.LOAD", null, this, Radio234034_PlaylistManager.class);
                intent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", "Radio234034_playlist.json");
                intent.putExtra("com.brisarix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            }
            else {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays and bound to the list at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio234034/radio_playlist_804846_516441_234034";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio234034_track_files,
                        R.array.Radio234034_track_titles,
                        R.array.Radio234034_track_descriptions,
                        R.array.Radio234034_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = this.getClass().getName();
                playlist = trackBuilder.build();
                setupAdapter();
            }
        }
        else {
            // The manager is busy. A fresh start computes expandability again, while a recreation
            // keeps the restored values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio234034_track_types,
                                                      R.array.Radio234034_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expand already in progress shows the progress on the refresh item, or defers it
            // until the menu exists.
            if (Radio234034_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Set system volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad layout may be missing. The lookup result is passed on as it is.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColor to read the base color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog d;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dlg, int btn)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dlg)
                    {
                        showingTrackInfo = false;
                    }
                });
                d = b.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and forgets the item, and
                // removeDialog discards the dialog so the next request builds a new one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dlg)
                    {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                d = dialog;
                break;
            default:
                d = super.onCreateDialog(id);
                break;
        }

        return d;
    }

    @Override
    protected void onDestroy()
    {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A progress request made before the menu existed is shown now that refreshMenuItem is
            // set.
            if (refreshProgress) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before the manager is asked to expand the playlist
                // again.
                savePlaylistPosition();
                loadPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.share:
                String shareText = "";

                // Share text comes from the service's now-playing text when the service has a
                // current track, skipping the plain no_track text. Otherwise it comes from the
                // playlist's current item. If both are empty, the station name is used.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String currentTitle = audioService.getNowPlayingText();

                    // Share what is currently playing, if anything
                    if (currentTitle != null &&
                            currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 =  playlist.getCurrentItem();

                    shareText = buildNowPlayingText(item1);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;
            case R.id.shuffle_mode_off:
                // The shuffle items store the mode and still report unhandled, so the base
                // implementation also receives them.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                // Stop is sent as a service intent with the service's own stop action.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistPosition();

        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or missing title is replaced by the track_has_no_title text.
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artist != null) artist.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (album != null) album.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (year != null) year.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout. Scrolling before the
                            // text is measured would have no effect.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                }
                else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (description != null) description.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem item = pendingTrackItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A URI equal to lastBadHtml is not fetched again. The dialog opens at once
                    // with empty stats.
                    if (isNewTrackInfo(item.uri)) {
                        pendingTrackItem = item;

                        Radio234034MetadataCallback shoutCastListener = new Radio234034MetadataCallback(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(shoutCastListener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, StreamStats.empty());
                    }
                }
                else {
                    pendingTrackItem = item;

                    Radio234034TrackInfoCallback trackInfoListener = new Radio234034TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(trackInfoListener);
                        pendingTask = task;
                        try {
                            String assetFileName = item.uri;
                            String assetFolder = playlist.folder;

                            // Assets inside a folder are opened by their joined path. For example,
                            // folder "Radio" and URI "a.mp3" become "Radio/a.mp3".
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetFileName = assetFolder + "/" + assetFileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetFileName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and a
                            // runnable is posted in place of the task result.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Radio234034TrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        StreamInfoTask task = new StreamInfoTask(trackInfoListener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null) {
                // With no pending item, for example after a recreation with nothing to restore, an
                // error runnable is posted instead.
                handler.post(new Radio234034TrackErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Refreshes ads on restart, but only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is written only when present, so onCreate sees null and does not
        // restart a fetch.
        if (pendingTrackItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS, refreshProgress);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Re-read on every start so a changed preference takes effect.
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.brisarix.audio.action.START", null, this, AudioService.class);
            // The same player type is set on the service in every place this activity hands it a
            // playlist.
            intent.putExtra("com.brisarix.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
            bindService(new Intent("com.brisarix.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Local broadcasts reach only receivers in this process. The field test prevents a second
        // registration of the same receiver.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brisarix.broadcast.STATE_CHANGED");
            filter.addAction("com.brisarix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brisarix.broadcast.POSITION_CHANGED");
            filter.addAction("com.brisarix.broadcast.TRACK_CHANGED");
            filter.addAction("com.brisarix.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.brisarix.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.brisarix.SetRingtoneService.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter2);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter3 = new IntentFilter("com.brisarix.Radio234034.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.brisarix.Radio234034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.brisarix.Radio234034.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.brisarix.Radio234034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.brisarix.Radio234034.PlaylistManager.broadcast.ERROR");
            filter3.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter3);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio234034_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // Resetting the request flag lets the next onStart bind again.
            serviceBindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        // The refresh progress does not carry over a stop.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int baseColor)
    {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(baseColor);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio234034_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared static helper whether the parent is reachable for the "material" case.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CHANGE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtoneSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Gets the name of the analytics event.
     * @return The name.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**  Asks the playlist manager to expand the playlist. */
    private void loadPlaylist()
    {
        // The intent uses the application context, so it does not hold onto this activity.
        Intent intent = new Intent("com.brisarix.Radio234034.PlaylistManager.action.EXPAND", null, getApplicationContext(),
            Radio234034_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio234034/radio_playlist_804846_516441_234034";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Playlist p = builder.build();

        // The skeleton goes to the manager through a static handoff before the service intent is
        // sent.
        Radio234034_PlaylistManager.setCurrentPlaylist(p);
        intent.putExtra("com.brisarix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio234034_track_files);
        intent.putExtra("com.brisarix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio234034_track_titles);
        intent.putExtra("com.brisarix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio234034_track_descriptions);
        intent.putExtra("com.brisarix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio234034_track_types);
        intent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", "Radio234034_playlist.json");
        intent.putExtra("com.brisarix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /** Sets up the RecyclerView with an adapter. */
    private void setupAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio234034));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int current = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(current);
            }
        }

        if (playlist != null && audioService != null) {
            // Unlike the connection callback, the requested track plays here only if the service
            // is stopped, or paused on a different playlist. For example, a service paused on this
            // playlist keeps its pause and the request is dropped.
            if (autoPlayTrack >= 0) {
                boolean serviceHasSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            }
            else if (autoPlayOnStart) {
                boolean serviceHasSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Gets the shuffle mode.
     * @return The shuffle mode.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        String savedMode = getSharedPreferences("com.brisarix.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            // Enum valueOf throws IllegalArgumentException for a stored name that is not a
            // ShuffleMode constant.
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the current position in the playlist.
     */
    private void savePlaylistPosition()
    {
        if (layoutManager != null) {
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstVisibleItemPosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(KEY_LIST_INDEX, firstVisibleItemPosition);
                    if (playlist != null) {
                        ed.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        ed.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Determines whether the playlist is the same as the playlist currently playing.
     * @return True if the playlist is the same as the playlist currently playing; false otherwise.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Starts playing the specified track of the playlist.
     * @param which The index of the track.
     */
    private void playTrack(int which)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(which);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(which) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brisarix.extra.TRACK_INDEX", which);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi write the new now-playing
            // title, since it only sets the title when that view is null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    @Override
    public void onTrackClick(int which)
    {
        // Negative indices, such as clicks that did not resolve to a row, are ignored.
        if (which < 0) {
            return;
        }

        playTrack(which);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int which)
    {
        if (playlist != null && playlist.isValidIndex(which)) {
            AudioItem item = playlist.getItem(which);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, which, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(1, which, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, which, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, which, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, which, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /** Handles the selection of an item in a track's context menu. */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int which = item.getItemId();

        if (which != -1) {
            int menuItemGroup = item.getGroupId();

            switch (menuItemGroup) {
                case 6:     // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(which);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            // Showing the dialog calls onPrepareDialog, which starts the fetch for
                            // pendingTrackItem.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 4:     // Share
                    if (shareEnabled) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(which);

                            if (audioItem != null) {
                                // The share text is built the same way as for the currently
                                // playing item, with the station name as the fallback.
                                String shareStatus = buildNowPlayingText(audioItem);
                                if (shareStatus.length() == 0) {
                                    shareStatus = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareStatus);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 1:     // Ringtone
                    if (ringtoneEnabled) {
                        // Access to system settings is checked first on API 23 and later.
                        // requestRingtoneSet then checks the storage permission.
                        if (canWriteSettings()) {
                            requestRingtoneSet(1, which);
                        }
                        else {
                            requestWriteSettingsPermission(1, which);
                        }
                    }
                    break;
                case 2:     // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(2, which);
                        }
                        else {
                            requestWriteSettingsPermission(2, which);
                        }
                    }
                    break;
                case 3:     // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(3, which);
                        }
                        else {
                            requestWriteSettingsPermission(3, which);
                        }
                    }
                    break;
                case 12:    // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(which);

                        // Only downloadable items that are not live streams are downloaded. A
                        // bound cache service is called directly, otherwise the download is
                        // requested through a service intent with auto-play off.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.brisarix.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brisarix.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.brisarix.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 11:    // Download and play
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(which);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Builds a PendingIntent that asks AudioService to play this index
                            // from this playlist, carrying the playlist id, the manager's action
                            // prefix, the title, and a second PendingIntent that reloads the
                            // playlist file. The cache service fires it when the download
                            // completes.
                            PendingIntent autoPlayIntent = null;
                            // Each PendingIntent gets its own request code from IdGenerator, since
                            // PendingIntents that differ only in extras would otherwise match one
                            // another.
                            int requestCode = IdGenerator.next();
                            Playlist p = playlist;
                            String title = audioItem.title;
                            Intent autoPlayBaseIntent = new Intent("com.brisarix.audio.action.PLAY", null,
                                this, AudioService.class);
                            autoPlayBaseIntent.putExtra("com.brisarix.extra.TRACK_INDEX", which);
                            autoPlayBaseIntent.putExtra("com.brisarix.extra.PLAYER_TYPE", 3);
                            if (p != null) {
                                autoPlayBaseIntent.putExtra("com.brisarix.extra.PLAYLIST_ID", p.id);
                            }
                            autoPlayBaseIntent.putExtra("com.brisarix.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio234034_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                    autoPlayBaseIntent.putExtra("com.brisarix.extra.TITLE", title);
                            }
                            Intent loadIntent= Radio234034_PlaylistManager.createLoadIntent(this, "Radio234034_playlist.json");
                            int requestCode2 = IdGenerator.next();
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, requestCode2, loadIntent, 0);
                            autoPlayBaseIntent.putExtra("com.brisarix.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            autoPlayIntent = PendingIntent.getService(this, requestCode, autoPlayBaseIntent, 0);

                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true,
                                        autoPlayIntent);
                                }
                                else {
                                    Intent intent = new Intent("com.brisarix.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.brisarix.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.brisarix.extra.AUTOPLAY", true);
                                    intent.putExtra("com.brisarix.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                } // end block
                case 13:    // Cancel download
                    // Cancelling needs the bound cache service. Without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(which);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 19:    // Delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(which);

                        if (audioItem != null) {
                            // Deleting goes to the bound service when available, otherwise through
                            // a DELETE service intent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.brisarix.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brisarix.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 14:    // Play from here
                case 15:    // Play
                    playTrack(which);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:    // Pause
                    // Pause and Stop act only when the chosen track is the current track of the
                    // playlist the service is playing.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(which)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:    // Stop
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(which)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:    // Reset progress
                    if (audioService != null && playlist != null) {
                        boolean isReset = false;

                        // The current track is stopped before its saved progress is set to 0. Any
                        // other track only has its progress reset, and only if the cache service
                        // is bound. The rows are then refreshed.
                        if ((playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(which))) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(which), 0);
                            }
                            isReset = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(which), 0);
                            isReset = true;
                        }

                        if (isReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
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
     * Determines whether the device has a cellular phone capability.
     * @return True if the device has a cellular phone capability; false otherwise.
     */
    private boolean hasCellularPhone()
    {
        boolean hasCellular = true;

        TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telManager != null) {
            hasCellular = telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasCellular;
    }

    /** Returns the name of the specified ringtone type. */
    private String getRingtoneTypeName(int type)
    {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Checks permissions and returns whether the app can write system settings.
     * @return True on a device running a version of Android before Marshmallow; on Marshmallow or later,
     * whether the app can write system settings.
     */
    @TargetApi(23)
    private boolean canWriteSettings()
    {
        boolean hasAccess = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                hasAccess = true;
            }
        }
        else {
            hasAccess = true;
        }

        return hasAccess;
    }

    /** Receives updates from the audio playback service */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.brisarix.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.brisarix.extra.STATE");
                    int playerType = intent.getIntExtra("com.brisarix.extra.PLAYER_TYPE", 0);
                    // The state name comes from the broadcast and is turned back into the enum by
                    // valueOf.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                    switch (state) {
                        case Preparing:
                        {
                            if (audioService != null) {
                                String nowPlaying = audioService.getNowPlayingText();
                                setTrackTitle(nowPlaying);
                            }
                            // The controls switch to Pause while preparing, and the seek bar and
                            // time restart from zero.
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (timeCurrentView != null) {
                                    blinker.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                        }
                        break;
                        case Playing:
                            // updatePlaybackUi starts the one-second ticker when the service is
                            // playing.
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Paused shows Play and starts blinking the current time.
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Stopped:
                            // The seek bar is looked up again here, because onStop set the field
                            // to null.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // A status title other than no_track is cleared when playback stops.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change syncs the cache again, because the cache state of the
                    // current item follows the player state. The rows are redrawn afterwards.
                    syncCache();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.brisarix.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position comes from the broadcast extra and defaults to 0 when
                        // missing.
                        int seekPos = intent.getIntExtra("com.brisarix.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    }
                    else {
                        int seekPos = intent.getIntExtra("com.brisarix.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPos));
                    }
                }
                else if ("com.brisarix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String msg = intent.getStringExtra("com.brisarix.extra.NOW_PLAYING_TEXT");

                    // An empty text becomes no_track. A non-empty text is blanked while the
                    // service is stopped and a status title other than no_track is showing.
                    if (msg == null || msg.length() == 0) {
                        msg = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            msg = "";
                        }
                    }

                    setTrackTitle(msg);
                }
                else if ("com.brisarix.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.brisarix.broadcast.ERROR".equals(action)) {
                    String errText = intent.getStringExtra("com.brisarix.extra.ERROR_MESSAGE");
                    if (errText != null) {
                        // Errors are shown in the title area rather than as a toast.
                        setTrackTitle(errText);
                    }
                }
            }
        }
    }

    /** Receives updates from the audio content service */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /** Receives updates from the playlist manager. */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.brisarix.Radio234034.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, because it compares the
                // service's playlist with the old local one.
                boolean serviceUsesPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio234034_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // Takes the manager's playlist with repeat set to OFF and the saved shuffle
                    // mode. syncPlaylist copies the service's position into it, the list is
                    // rebuilt, and the result is saved back through the manager.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    setupAdapter();
                    savePlaylist();
                    // The service receives the new instance only if it had no playlist or was
                    // using the old equal one.
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            }
            else if ("com.brisarix.Radio234034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is built by expanding it instead.
                loadPlaylist();
            }
            else if ("com.brisarix.Radio234034.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded playlist, minus the save, since the expand request
                // asked the manager to save after expanding. The progress is hidden even when no
                // playlist came back.
                boolean serviceUsesPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio234034_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    setupAdapter();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            }
            else if ("com.brisarix.Radio234034.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.brisarix.Radio234034.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.brisarix.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only an expand error changes the UI, by hiding the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /** Receives SetRingtone broadcasts */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.brisarix.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.brisarix.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Shows the refresh progress on the refresh action, or remembers to show it once the action exists.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            // The flag is cleared because the progress is now shown, so a later menu rebuild does
            // not expand the item again.
            refreshProgress = false;
        }
        else {
            refreshProgress = true;
        }
    }

    /**
     * Hides the refresh progress on the refresh action.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag also cancels any request still waiting for the menu.
        refreshProgress = false;
    }

    /**
     * Updates the playback UI (e.g., Play/Pause button state and track title/duration).
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int seekPosition = audioService.getPosition();
                // A position of -1 means unknown and is shown as 0:00.
                setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressTicker, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The text is kept in statusText so it is saved with the instance state and restored in
     * onCreate even before the view exists.
     */
    private void setTrackTitle(String status)
    {
        statusText = status;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Asks the playlist manager to save the playlist.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.brisarix.Radio234034.PlaylistManager.action.SAVE", null, this, Radio234034_PlaylistManager.class);
        intent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", "Radio234034_playlist.json");
        Radio234034_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
            {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the index is 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.brisarix.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.brisarix.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause:
            {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.prev:
            {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.stop:
            {
                if (audioService != null) {
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case R.id.next:
            {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.indicator_repeat:
            {
                // Repeat cycles OFF, then one track, then all tracks, then OFF again. A missing
                // playlist or mode counts as OFF.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
                break;
            }
            case R.id.indicator_shuffle:
            {
                // Shuffle switches between sequential and shuffle according to the mode
                // getPlaylistMode reports.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
        }
    }

    /**
     * Sets the shuffle mode and stores it in the preferences.
     * @param mode The value of the shuffle mode to set.
     * @param toastText Text to show in a toast, or null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.brisarix.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the repeat mode and stores it in the preferences.
     * @param mode The value of the repeat mode to set.
     * @param toastText Text to show in a toast, or null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.brisarix.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Copies the play position and state of the service's playlist to the specified playlist
     * and hands it to the audio service.
     * @param playlist The playlist that was just loaded.
     */
    private void syncPlaylist(Playlist playlist)
    {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already uses the current local playlist, the index copy is
                // skipped and only the playback state is copied.
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index that was not found (-1) leaves the loaded playlist's own current
                    // index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Task that syncs the cache state of the playlist's items with the cache service.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio234034 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean dataSynced = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean isCachingEnabled = CachePreferences.isCacheEnabled();
                boolean isAutoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean isPlayingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingThisPlaylist ? owner.audioService.getCurrentItem() :
                        AudioItem.empty();
                    int playlistSize = owner.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);

                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);

                            if (owner.audioCacheService.containsItem(itemUri)) {
                                CacheItem serviceItem = owner.audioCacheService.getItem(itemUri);
                                // An item marked downloaded whose file is missing is unmarked.
                                // When caching is off, the existence check is skipped and the file
                                // counts as missing.
                                if (serviceItem.downloaded) {
                                    boolean fileBackedItemExists = false;

                                    if (isCachingEnabled && owner.audioCacheService != null &&
                                            serviceItem.fileName != null && serviceItem.fileName.length() > 0) {
                                        String path = owner.audioCacheService.getFilePath(serviceItem.fileName);
                                        fileBackedItemExists = new File(path).exists();
                                    }
                                    if (!fileBackedItemExists) {
                                        owner.audioCacheService.setDownloaded(itemUri, false);
                                        dataSynced = true;
                                    }
                                }
                                else if (serviceItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileBackedItemExists = false;

                                    if (isCachingEnabled && owner.audioCacheService != null &&
                                            serviceItem.fileName != null && serviceItem.fileName.length() > 0) {
                                        String path = owner.audioCacheService.getFilePath(serviceItem.fileName);
                                        fileBackedItemExists = new File(path).exists();
                                    }
                                    if (fileBackedItemExists) {
                                        owner.audioCacheService.setDownloaded(itemUri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    dataSynced = true;
                                }

                                CacheItem.CacheState cacheState = serviceItem.state;

                                // With auto-download on, a queued item starts downloading, but
                                // only if it is downloadable and not a live stream.
                                if (isAutoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming marker left on an item that is no
                                    // longer current is changed to STOPPED.
                                    if (!isPlayingThisPlaylist || !isCurrentItem) {
                                        owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        dataSynced = true;
                                    }
                                }
                            }
                            // The current item's cache state follows the player: streaming or
                            // playing, or paused. Any other player state leaves it unchanged.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    dataSynced = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    dataSynced = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound player, only the downloaded flags are checked against the
                    // files on disk.
                    int playlistSize = owner.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;

                            if (owner.audioCacheService.containsItem(itemUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(itemUri);
                                if (cacheItem.downloaded) {
                                    boolean fileBackedItemExists = false;

                                    if (isCachingEnabled && owner.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = owner.audioCacheService.getFilePath(cacheItem.fileName);
                                        fileBackedItemExists = new File(path).exists();
                                    }
                                    if (!fileBackedItemExists) {
                                        owner.audioCacheService.setDownloaded(itemUri, false);
                                        dataSynced = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileBackedItemExists = false;

                                    if (isCachingEnabled && owner.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = owner.audioCacheService.getFilePath(cacheItem.fileName);
                                        fileBackedItemExists = new File(path).exists();
                                    }
                                    if (fileBackedItemExists) {
                                        owner.audioCacheService.setDownloaded(itemUri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    dataSynced = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService audioCacheService = owner.audioCacheService;
            }

            // The result is boxed, because the untyped AsyncTask passes it to onPostExecute as an
            // Object.
            return new Boolean(dataSynced);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean dataSynced = (Boolean)result;

            // A cancelled task or an unchanged cache does not redraw the list.
            if (!isCancelled() && dataSynced) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /** Dialog IDs. */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids given to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /** Argument keys for saving instance state. */
    private static final String KEY_LIST_INDEX = "listIndex";
    /**
     * KEY_LIST_INDEX and these two keys go to the activity's preferences, and the keys below go to
     * the saved instance state.
     */
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE ="PlaylistIsExpandable";
    /**
     * One day in milliseconds, sent as the maximum playlist age when onCreate asks the manager to
     * load.
     */
    private static final long PLAYLIST_MAX_AGE_MS = TimeUnit.DAYS.toMillis(1);
}
