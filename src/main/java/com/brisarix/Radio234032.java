/*
 * Runs a radio playlist screen: it shows the tracks in a list with play, pause and stop controls
 * and drives playback through the bound AudioService. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers, and onStop undoes all of it.
 * The playlist is built straight from resource arrays, or it is loaded or expanded by the
 * Radio234032_PlaylistManager service and handed back through that manager's static slot plus a
 * broadcast. Track info uses two managed dialogs and background fetch tasks, and CacheSyncTask
 * keeps each row's cache state in line with the files on disk and with what the service plays.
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

/**
 * Listens for the play, pause and stop buttons and for the adapter's track-click and track-menu
 * callbacks, so this one object receives every user action on the list and the control bar.
 */
public class Radio234032 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackMenuListener {
    private static boolean firstRun = true;
    private int swatchColor;
    /**
     * Station used for the share text fallbacks; -1 means not yet resolved, and onCreate fills it
     * from StationNames only in that case.
     */
    int stationId = -1;
    private String statusText;
    /**
     * Media type (1 ringtone, 2 notification, 3 alarm) and track position, kept across a
     * permission round trip; -1 in either means nothing is pending, and onActivityResult resumes
     * only when both are set.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Static, so every instance of this activity shares one preferences object; isParentReachable
     * queries it.
     */
    private static AndromoActivity.AndromoPreferences andromoPreferences = new AndromoActivity.AndromoPreferences();
    /**
     * Reloaded from PodcastPreferences on every onStart, so a change made elsewhere applies when
     * the screen returns.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    private Toast toast = null;
    /**
     * ARGB defaults used until applyToolbarColors replaces them with a theme or swatch color; the
     * accent starts equal to the text color.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    private int toolbarAccentColor = 0xDFFFFFFF;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound is set only once onServiceConnected runs, while bindRequested is set as soon as
     * bindService is called; onStart checks both so a bind still in progress is not issued twice,
     * and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gate the ringtone, notification, alarm and share entries of the track context menu and their
     * handlers; with false the entry is never added and a selection in that group does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped on each blink tick; it holds the visibility that the next tick applies.
     */
    private boolean timeVisible = false;
    /**
     * Created on the thread that builds the activity, so posted runnables run there and may touch
     * views and dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
     * to -1 once used so a reconnect does not start it again.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the audio service once the bind from onStart or playTrack completes, and reconciles
     * its playlist with this screen's.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // audioService can still be null here, which the checks below allow for; serviceBound
            // is set regardless.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The screen is refreshed before the playlist is handed over, so it first reflects
            // whatever the service is already playing.
            updatePlaybackUi();
            // A paused track of this playlist makes the time text blink, the same as the Paused
            // broadcast does.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks gets this playlist with auto start off, so the list is
                // only loaded and nothing plays until asked.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // When the service already plays an equivalent list, its instance is adopted,
                    // so the current index and state shown come from playback, and the adapter is
                    // pointed at that same instance.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit AutoPlayTrack wins. Otherwise a fresh launch plays track 0, but only
                // when the service is stopped or paused on a different list; with the service
                // paused on this same list nothing restarts. Both flags end up cleared either way.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Cache states depend on what the service plays, so they are synced again on every
            // connect.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService field keeps its last value.
            serviceBound = false;
        }
    };
    private boolean cacheServiceBound;
    /**
     * Connection for the cache service, which downloads, tracks and deletes cached audio for the
     * rows.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // The cache service is pointed at audio_cache.dat and then given this activity's own
            // cache file name for mergeAndDelete, before the first sync reads its entries.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio234032_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // currentHelper is dropped together with the cache binding.
            currentHelper = null;
        }
    };

    /**
     * Cancels any sync still running before starting a new one, so only the latest snapshot of
     * playlist and service state writes cache states and refreshes the list. The task reaches this
     * activity through its owner field, which is set before execute.
     */
    private void syncCache() {
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }
    /**
     * Each tick toggles the current-time text between visible and invisible, so it blinks while
     * playback is paused; start is called on Paused, and each state that resumes or ends playback
     * calls stop and forces the text visible again.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and time text from the service position and posts itself again every
     * 1000 ms while the service reports playing, so the chain ends by itself on pause or stop. A
     * position of -1 shows 0:00, and the seek bar branch still passes -1 to setProgress.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The next tick is posted on whichever view exists, the seek bar or the time
                    // text.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    private View trackInfoView;
    /**
     * Vertical scroll of the description in the track info dialog; it is saved on recreation and
     * applied again after layout.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog is meant to be open; both dismiss paths clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind the progress dialog; non-null means a fetch is in
     * progress. It is saved as a Parcelable, so a recreated activity counts the fetch as pending.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; it is cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfo.
     */
    BackgroundTask currentTask;
    /**
     * Stream uri compared by hasNewHtml; a live item whose uri equals it gets its info dialog
     * without a metadata fetch. volatile makes a write from another thread visible to the main
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource arrays describe an expandable playlist; it selects the PlaylistManager
     * load path in onCreate, makes onStop save the playlist and makes onRestart refresh ads.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from the notification; it is consumed by
     * updateList or onServiceConnected, whichever first has both a playlist and a service.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity is retained across a configuration change, and cleared in onPause.
     */
    private boolean configChanging;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private Playlist.PlaylistLoader currentHelper;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose expanded action view serves as a busy indicator; it is null until
     * the menu is built, and also when the refresh action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the busy indicator made before the menu existed;
     * onCreateOptionsMenu applies it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it only for an expandable
     * playlist.
     */
    private boolean needRefreshAction;

    /**
     * Lower-cases the literal, which gives radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio234032_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared preferences object with the material key.
     */
    @Override
    protected boolean isParentReachable() {
        return andromoPreferences.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the two managed dialogs: id 2 shows track info from the trackInfo fields, and id 3 is
     * the indeterminate progress shown while that info is fetched. The content is filled in
     * onPrepareDialog, because onCreateDialog runs only once per id.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept so that onPrepareDialog can fill its fields and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not reopen the dialog.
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling stops the fetch, drops the pending item and removes
                                // the dialog rather than dismissing it, so the next showDialog(3)
                                // builds it again and runs onPrepareDialog with a fresh fetch.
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
        return super.onCreateDialog(id);
    }

    /**
     * Runs before each display of a managed dialog, including the automatic re-show after
     * recreation. For id 2 it fills the info fields; for id 3 it starts the fetch for pendingItem,
     * so a progress dialog restored after rotation starts its fetch again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Skipped when the dialog is not meant to be showing or was never inflated.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    View view;
                    TextView textView;
                    View line;
                    TextView titleView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    // A missing or empty title shows the track_has_no_title text instead.
                    if (titleView != null) {
                        if ((trackInfoTitle != null)
                                && (trackInfoTitle.length() > 0)) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Each section below has a heading, a divider line and a text view. All three
                    // are shown only when the value is non-empty and are set GONE otherwise, so an
                    // empty field leaves no gap; any of the three may be absent from the layout.
                    view = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null)
                            && (trackInfoArtist.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null)
                            && (trackInfoAlbum.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null)
                            && (trackInfoShoutcast.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    // The description section also restores the saved scroll offset.
                    if ((trackInfoDescription != null)
                            && (trackInfoDescription.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the text has been laid out;
                                // scrolling before layout would have no content height to scroll
                                // over.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView
                                                .scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // A live stream fetches stream metadata unless its uri equals lastBadHtml, in
                // which case the info shows at once with empty stats. Other items read their tag
                // info from the packaged asset when isAsset is true, and from the uri otherwise.
                AudioItem requestedItem = pendingItem;
                if (requestedItem != null) {
                    if (requestedItem.type.isLiveStream()) {
                        if (hasNewHtml(requestedItem.uri)) {
                            pendingItem = requestedItem;
                            Radio234032MetadataCallback callback = new Radio234032MetadataCallback(
                                    this, requestedItem);
                            MetadataFetchTask task = new MetadataFetchTask(
                                    callback);
                            currentTask = task;
                            task.execute(requestedItem.uri);
                        } else {
                            showTrackInfo(requestedItem, StreamStats.empty());
                        }
                    } else {
                        pendingItem = requestedItem;
                        Radio234032TrackInfoCallback callback = new Radio234032TrackInfoCallback(
                                this, requestedItem);
                        if (requestedItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            currentTask = task;
                            try {
                                // Asset names are relative to the playlist folder: folder music
                                // with uri a.mp3 opens music/a.mp3, and a null or empty folder
                                // opens the uri as it is.
                                String assetName = requestedItem.uri;
                                String folder = playlist.folder;
                                if ((folder != null)
                                        && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets()
                                        .openFd(assetName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio234032TrackInfoRunnable(this, requestedItem));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            currentTask = task;
                            task.execute(requestedItem.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Radio234032TrackErrorRunnable(this));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Routes control-bar clicks by view id. Play, pause and stop send intents to the service and
     * do nothing until it is connected; previous and next go through the service only while it
     * plays this list, and otherwise just move the local index.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            int itemId = v.getId();
            if (itemId == R.id.play) {
                if (audioService == null) {
                    return;
                }
                // The playlist is handed to the service before the play intent, so TRACK_INDEX
                // refers to this list; with no playlist the index defaults to 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra(
                        "com.brisarix.extra.TRACK_INDEX",
                        trackIndex);
                intent.putExtra(
                        "com.brisarix.extra.PLAYER_TYPE",
                        3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            } else if (itemId == R.id.pause) {
                if (audioService == null) {
                    return;
                }
                intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (itemId == R.id.stop) {
                if (audioService == null) {
                    return;
                }
                intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (itemId == R.id.prev) {
                // While the service plays another list or nothing, previous and next only move
                // this list's current index and redraw it, without starting playback.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return;
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    return;
                }
            } else if (itemId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                    return;
                } else if (playlist != null) {
                    playlist
                            .advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    return;
                }
            } else if (itemId == R.id.indicator_shuffle) {
                // Switches between sequential and shuffle and announces the new mode in a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
            } else if (itemId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // repeat mode counts as OFF, so the first tap turns on ONE_TRACK.
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Stores the pending request and asks the user to grant write settings. OK opens the system
     * screen for this package with request code 50, which onActivityResult matches; cancel, any
     * other button or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(final int mediaType,
                                                final int trackNumber) {
        pendingPermissionType = mediaType;
        pendingPermissionTrack = trackNumber;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri
                                        .parse("package:com.brisarix"));
                                startActivityForResult(intent, 50);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Second gate after write settings: external storage write permission. Without it, either a
     * rationale dialog or the system request is shown, using the media type as request code so
     * onRequestPermissionsResult knows the sound type, and the pending fields stay set for that
     * callback. With it granted, the sound is set at once and the pending fields are cleared.
     */
    private void startSetMediaWithPermission(final int mediaType,
                                             final int trackNumber) {
        pendingPermissionType = mediaType;
        pendingPermissionTrack = trackNumber;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType is read when OK is pressed, so it must
                                // still hold the media type stored above.
                                ActivityCompat.requestPermissions(Radio234032.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, mediaType);
                return;
            }
        }
        // 1 ringtone, 2 notification, 3 alarm; other values set nothing.
        switch (mediaType) {
            case 1:
                setMediaAsSound(trackNumber, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setMediaAsSound(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setMediaAsSound(trackNumber, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write settings screen: the grant is read again rather than relying on
        // resultCode, and the stored request resumes only when both pending values are set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1)
                        && (pendingPermissionTrack != -1)) {
                    startSetMediaWithPermission(pendingPermissionType,
                            pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes here are the media types passed to requestPermissions. A grant sets the
        // stored track as that sound, any other code goes to the superclass, and every path clears
        // the pending request.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setMediaAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setMediaAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setMediaAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Context menu items carry the track position as item id and the action as group id; an item
     * id of -1 goes to the superclass. Groups 1 to 4 and 6 match entries added in
     * onCreateTrackMenu. Unknown groups also go to the superclass, and each handled group returns
     * true even when its flag or data blocks the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedItemNumber = item.getItemId();
        if (selectedItemNumber == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Setting a sound needs write settings first; only when that is already granted does
            // the flow move on to the storage check.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        startSetMediaWithPermission(1, selectedItemNumber);
                    } else {
                        requestWriteSettingsPermission(1, selectedItemNumber);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startSetMediaWithPermission(2, selectedItemNumber);
                    } else {
                        requestWriteSettingsPermission(2, selectedItemNumber);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startSetMediaWithPermission(3, selectedItemNumber);
                    } else {
                        requestWriteSettingsPermission(3, selectedItemNumber);
                    }
                }
                break;
            case 4:
                // Shares a text/plain description of the chosen item and falls back to the station
                // name when the description is empty; a missing playlist or item shows an error
                // toast instead.
                if (shareEnabled) {
                    Intent intent;
                    String shareText;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist
                                .getItem(selectedItemNumber);
                        if (selectedItem != null) {
                            shareText = describeItem(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.getStationName(Radio234032.this, stationId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        intent = null;
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Stores the item and shows the progress dialog; the fetch itself starts in
            // onPrepareDialog for id 3.
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(selectedItemNumber);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            // Download then play, only for downloadable items that are not live streams; the
            // pending intent lets the cache start playback of this track afterwards. The bound
            // cache service is used directly, and otherwise the same request goes out as a
            // DOWNLOAD intent that starts the service.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(selectedItemNumber);
                    if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        PendingIntent listenIntent = getAutoPlayIntent(selectedItemNumber);
                        if (listenIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(selectedItem.uri, false, true, listenIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.brisarix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.brisarix.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.brisarix.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.brisarix.extra.AUTOPLAY_INTENT", listenIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, with the same eligibility rules, and AUTOPLAY false on the intent
            // path.
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(selectedItemNumber);
                    if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.brisarix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.brisarix.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.brisarix.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent path here.
            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem selectedItem = playlist.getItem(selectedItemNumber);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(selectedItemNumber);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause applies only when the service plays this list and the chosen position is its
            // current track; pause chosen on any other row does nothing.
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlayingThisTrack = playlist
                            .isSameAs(audioService.getPlaylist());
                    if (isPlayingThisTrack) {
                        isPlayingThisTrack = playlist
                                .isCurrentIndex(selectedItemNumber);
                    }
                    if (isPlayingThisTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlayingThisTrack = playlist
                            .isSameAs(audioService.getPlaylist());
                    if (isPlayingThisTrack) {
                        isPlayingThisTrack = playlist
                                .isCurrentIndex(selectedItemNumber);
                    }
                    if (isPlayingThisTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                }
                break;
            // Resets the saved playback position of the chosen track to 0. If that track is the
            // one playing, playback stops first; the list is redrawn only when something changed,
            // which needs the cache service when the track is not playing.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean needRestart = false;
                    boolean isPlayingThisTrack2 = playlist
                            .isSameAs(audioService.getPlaylist());
                    if (isPlayingThisTrack2) {
                        isPlayingThisTrack2 = playlist
                                .isCurrentIndex(selectedItemNumber);
                    }
                    if (isPlayingThisTrack2) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUri(selectedItemNumber), 0);
                        }
                        needRestart = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUri(selectedItemNumber), 0);
                            needRestart = true;
                        }
                    }
                    if (needRestart) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // the service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(selectedItemNumber);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(selectedItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.brisarix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.brisarix.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Share is forced to show as an action with its icon, or removed when share is off. The
     * refresh item exists only when needRefreshAction is set, and a busy state requested earlier
     * is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                enableRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        int itemId = item.getItemId();
        boolean isHandled = false;
        switch (itemId) {
            case R.id.share:
                String shareText = "";
                String trackTitle;
                // Share text prefers the service's now-playing text, skipping it when it is empty
                // or equal to no_track, then appends the current item's uri when shouldShareUri
                // allows. With Track One now playing, it is listening_to formatted with Track One,
                // then a space and the uri. Without a current service track the local current item
                // is described, and an empty result falls back to the station name.
                if ((audioService != null) && (audioService.hasCurrentTrack())) {
                    trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0)
                            && (trackTitle.equals(getString(R.string.no_track)) == false)) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && (item1.shouldShareUri())) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + item1.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getStationName(Radio234032.this, stationId));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                isHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                isHandled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            // The two shuffle choices change the mode without a toast and leave isHandled false,
            // so the item also reaches the superclass.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat choices count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            // The scroll position is saved before the rebuild, so updateList can scroll back to
            // it.
            case R.id.refresh:
                saveListPosition();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
        }
        // Handled items return true; the rest are offered to the superclass.
        if (isHandled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the controls, wires the buttons and list, restores dialog and status state, then
     * obtains the playlist. A load already running is left alone, an expandable playlist is loaded
     * through the playlist manager service and arrives later by broadcast, and a fixed one is
     * built from resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio234032_activity_title);
        // The controls layout replaces the stub; with NO_ID as the inflated id, the inflated root
        // keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved here only while it is still -1.
        if (stationId == -1) {
            stationId = StationNames.getStationId(this);
        }
        boolean fromNotification = false;
        boolean trackInfoPending = false;
        // A saved pendingItem means a fetch was interrupted, so it counts as pending track info
        // just like an open dialog.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
            // Saved status text is shown again at once, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launch not from the notification gives true. Recreation after rotation, or a
        // launch from the notification, gives false, so current playback is left alone.
        autoPlayPending = (savedInstanceState == null) && (!fromNotification);
        // A load already in progress is not started twice. On a fresh create the expandable check
        // still decides whether the refresh action is offered, and an expand in progress shows the
        // busy indicator.
        if (Radio234032_PlaylistManager.isLoading(this)) {
            if ((savedInstanceState == null)) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio234032_track_types, R.array.Radio234032_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio234032_PlaylistManager.isExpanding(this)) {
                enableRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio234032_track_types, R.array.Radio234032_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age passed with LOAD is one day, or 0 when track info was showing or being
                // fetched before recreation.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if ((showingTrackInfo) || (trackInfoPending)) {
                    maxAgeMillis = 0L;
                }
                Intent loadIntent = new Intent("com.brisarix.Radio234032.PlaylistManager.action.LOAD", null, Radio234032.this, Radio234032_PlaylistManager.class);
                loadIntent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", "Radio234032_playlist.json");
                loadIntent.putExtra("com.brisarix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(loadIntent);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays, with the
                // saved shuffle mode, repeat off and the class name as id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio234032/radio_playlist_804846_516441_234032";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio234032_track_files, R.array.Radio234032_track_titles, R.array.Radio234032_track_descriptions, R.array.Radio234032_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                updateList();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The current rotation is recorded from the default display.
        Display display = ((WindowManager) getSystemService("window"))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyToolbarColors to take its colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Receives extracted colors: a variant of -1 leaves the controls background unchanged, and the
     * extracted text color is passed on to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarVariantColor, int extractedToolbarColor) {
        if (toolbarVariantColor != -1) {
            swatchColor = toolbarVariantColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(extractedToolbarColor);
    }

    /**
     * Picks the control tint: with -1, the toolbar theme's text color when the attribute resolves,
     * otherwise the given color. Opaque white is -1 as an int, so an extracted white also takes
     * the theme path. The accent starts as the text color and becomes the theme accent when the
     * theme resolves; play, pause, stop, title and time are tinted with the text color.
     */
    private void applyToolbarColors(int extractedToolbarColor) {
        int toolbarThemeId;
        if (extractedToolbarColor == -1) {
            toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
            }
        } else {
            toolbarTextColor = extractedToolbarColor;
        }
        toolbarAccentColor = toolbarTextColor;
        toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarThemeId), toolbarTextColor);
        }
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTextView = (TextView) findViewById(R.id.track_title);
        if (trackTextView != null) {
            trackTextView.setTextColor(toolbarTextColor);
        }
        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(toolbarTextColor);
        }
        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the list scroll position each time the screen leaves the foreground, and ends any
     * configuration-change mark.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves dialog and status state for onCreate. The description scroll offset is read from the
     * live view only while the dialog is open; otherwise no scroll value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View sview = trackInfoView
                    .findViewById(R.id.scrollview);
            if (sview != null) {
                trackInfoScrollY = sview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds both services and registers the local receivers each time the screen becomes visible;
     * each receiver is created only while its field is null, so a repeated onStart does not
     * register it twice. The audio bind carries START and the player type extra, and
     * onServiceConnected finishes the setup.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlaybackMode(this);
        if ((serviceBound == false) && (bindRequested == false)) {
            bindRequested = true;
            Intent startServiceIntent = new Intent("com.brisarix.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.brisarix.extra.PLAYER_TYPE", 3);
            bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
            bindService(new Intent("com.brisarix.AudioCache.action.START", null, this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brisarix.broadcast.STATE_CHANGED");
            filter.addAction("com.brisarix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brisarix.broadcast.POSITION_CHANGED");
            filter.addAction("com.brisarix.broadcast.TRACK_CHANGED");
            filter.addAction("com.brisarix.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brisarix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brisarix.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brisarix.Radio234032.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brisarix.Radio234032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brisarix.Radio234032.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brisarix.Radio234032.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brisarix.Radio234032.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Mirror of onStart. An expandable playlist is saved unless a save is already running; then
     * the cache sync is cancelled, the services are unbound, the receivers unregistered, and the
     * cached title and seek bar views dropped so the next update looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if ((playlistExpandable) && !(Radio234032_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested is cleared together with serviceBound, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(audioCacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        disableRefreshAction();
    }

    /**
     * Cancels any info fetch still running and drops the pending item and the service reference.
     */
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
     * Entry point for the info fetch callbacks. The task state is cleared at once, and the dialog
     * work is posted to the handler so it runs on the activity's thread; the progress dialog is
     * removed, the info fields are rebuilt from the item and stats, and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo;
                    // Stats count only when not null and not the same object as
                    // StreamStats.empty(). A song title goes after a blank line: item Morning Mix
                    // with song Track One gives Morning Mix, two line separators, then Track One.
                    // The stats text lists online status, current and unique listeners, peak,
                    // maximum and bitrate, one per line.
                    if ((stats != null) && (stats != StreamStats.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        if ((stats.getSongTitle().length() > 0)) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator
                                    + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcastInfo = getString(stats.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(
                                R.string.metadata_current_listeners,
                                stats.currentListeners,
                                stats.uniqueListeners)
                                + lineSeparator
                                + getString(
                                R.string.metadata_peak_listeners,
                                stats.peakListeners)
                                + lineSeparator
                                + getString(
                                R.string.metadata_max_listeners,
                                stats.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate,
                                stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are cleared so values from a previous item never
                    // appear, and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * One listener serves both buttons; callers tell them apart by the which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Pause is visible only while playing and while the service plays this list; play is visible
     * otherwise. The button lookups are cached after the first find.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrent = (isPlaying) && (isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml, true otherwise.
     */
    private boolean hasNewHtml(String html) {
        if ((html == null) || (html.equals(lastBadHtml))) {
            return false;
        }
        return true;
    }

    /**
     * One Toast is reused, so quick repeated messages replace its text instead of queueing; null
     * or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Applies the mode to this playlist and to the service's playlist, which may be a different
     * object, then stores its name under PLAYLIST_MODE, where getShuffleMode reads it. commit
     * writes synchronously.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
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
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat: the service setter, the local field, then the REPEAT_MODE
     * preference and an optional toast.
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
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    // Hands a freshly loaded playlist to the service, keeping its current track when it plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; a service with no playlist just
        // receives the new one.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // When the service holds the activity's current playlist, the index is left as it
                // is. When it holds some other list, a new playlist that is not the same list is
                // not pushed at all.
                if (!oldPlaylist.equals(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept while it still points at the item the
                    // service plays. Otherwise the playing item is searched in the new list by
                    // item, then by uri: an index of -1 with the playing item found at 2 makes 2
                    // current. An index that is not valid for the new list is not applied.
                    int oldCurrent = oldPlaylist.getCurrentIndex();
                    if (oldCurrent == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldCurrent), audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            oldCurrent = newPlaylist.indexOf(oldItem);
                            if (oldCurrent == -1) {
                                oldCurrent = newPlaylist.indexOfUri(oldItem.uri);
                            }
                        } else {
                            oldCurrent = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldCurrent)) {
                        newPlaylist.setCurrentIndex(oldCurrent);
                    }
                }
                // The playing or paused state is copied, so the new list reports the same state as
                // the one it replaces.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Item ids carry the position and group ids select the action in onContextItemSelected. Track
     * info is offered only when the item exists, the ringtone entry also needs telephony, and
     * every entry needs a valid position.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem clickedItem = playlist.getItem(position);
            if (clickedItem != null) {
                menu.setHeaderTitle(clickedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((ringtoneEnabled) && (hasTelephony())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist is present, the item is found,
     * it is not a live stream and, for ringtones, that the device has telephony; each failure
     * shows its own toast. Otherwise SetRingtoneService gets the item, the playlist folder and the
     * type.
     */
    private void setMediaAsSound(int trackNumber, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackNumber)) {
                    selectedItem = playlist.getItem(trackNumber);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if ((!hasTelephony())) {
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                            return;
                        }
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.brisarix.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    ringtoneIntent.putExtra("com.brisarix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.brisarix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view once and caches it; a missing view is skipped.
     */
    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Callers pass only the three RingtoneManager types handled here; any other type throws.
     */
    private String soundTypeName(int ringtoneType) {
        int resourceId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * statusText keeps the last title, so it can be saved and compared with no_track on stop.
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
     * Builds the share line: the title, then album, artist and year in parentheses, separated by
     * commas, with empty ones left out. Title T with album A and year Y gives T (A, Y); only
     * artist R gives T (R); none gives T. The uri follows after a space when shouldShareUri
     * allows; without a title the uri alone is used, and the result is always wrapped in
     * listening_to.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                StringBuilder sb;
                if (hasAlbum || hasArtist || hasYear) {
                    description = item.title + " (";
                    if (hasAlbum) {
                        description = description + album;
                        if (hasArtist) {
                            description = description + ", " + artist;
                        }
                        if (hasYear) {
                            sb = new StringBuilder();
                            sb.append(description);
                            String str = ", ";
                            sb = sb.append(str);
                            sb = sb.append(year);
                            description = sb.toString();
                        }
                    } else if (hasArtist) {
                        description = description + artist;
                        if (hasYear) {
                            sb = new StringBuilder();
                            sb.append(description);
                            String str = ", ";
                            sb = sb.append(str);
                            sb = sb.append(year);
                            description = sb.toString();
                        }
                    } else if (hasYear) {
                        sb = new StringBuilder();
                        sb.append(description);
                        String str = year;
                        sb = sb.append(str);
                        description = sb.toString();
                    }
                    description = description + ")";
                } else {
                    description = item.title;
                }
                if (item.shouldShareUri()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Applies service broadcasts to the controls, ignoring all of them unless the service plays
     * this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int progress;
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.brisarix.broadcast.STATE_CHANGED".equals(action)) {
                    // Enum valueOf throws when the extra is missing or names no state.
                    AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.brisarix.extra.STATE"));
                    intent.getIntExtra("com.brisarix.extra.PLAYER_TYPE", 0);
                    switch (playState) {
                        // Playing refreshes the display and stops the blink, and Paused starts it.
                        // Preparing shows the new title and resets the time to 0:00. Stopped
                        // resets the seek bar and time, ends the blink and clears the title unless
                        // it shows no_track.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if ((blinkHelper != null)) {
                                if (currentTimeView != null) {
                                    blinkHelper.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinkHelper != null)) {
                                if (currentTimeView != null) {
                                    blinkHelper.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinkHelper != null)) {
                                if (currentTimeView != null) {
                                    blinkHelper.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null
                                    && statusText.equals(getString(R.string.no_track)) == false) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change syncs cache states again and redraws the list, so the row
                    // indicators follow playback.
                    syncCache();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.brisarix.broadcast.POSITION_CHANGED".equals(action)) {
                    // The new position comes in the SEEK_POSITION extra, defaulting to 0; the seek
                    // bar is updated only if it has been looked up.
                    if (seekBar != null) {
                        progress = intent.getIntExtra("com.brisarix.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        progress = intent.getIntExtra("com.brisarix.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(progress));
                    }
                } else if ("com.brisarix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows no_track. A non-empty text received while the service is
                    // stopped is blanked, unless the title already reads no_track.
                    String nowPlaying = intent.getStringExtra("com.brisarix.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && statusText.equals(getString(R.string.no_track)) == false) {
                        nowPlaying = "";
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.brisarix.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.brisarix.broadcast.ERROR".equals(action)) {
                    // Service errors are shown in the title line.
                    String message = intent
                            .getStringExtra("com.brisarix.extra.ERROR_MESSAGE");

                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brisarix.SetRingtoneService.RINGTONE_SET".equals(action) == false) {
                "com.brisarix.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results from the playlist manager service, which hands the playlist over through its
     * static current-playlist slot and not in the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist receivedPlaylist;
            boolean updateService;
            if ("com.brisarix.Radio234032.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to push to the service is decided before playlist is replaced, because
                // the check compares against the list shown until now: a service with no list, or
                // one playing this list, gets the new one.
                updateService = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        updateService = true;
                    }
                }

                // Loaded playlists always start with repeat off and the stored shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                receivedPlaylist = Radio234032_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    // The loaded list is saved back after it is shown.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
                return;
            } else if ("com.brisarix.Radio234032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt by expanding the resources.
                refreshPlaylist();
                return;
            } else if ("com.brisarix.Radio234032.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                updateService = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        updateService = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                receivedPlaylist = Radio234032_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The busy indicator ends whether or not an expanded playlist was available.
                disableRefreshAction();
                return;
            } else if ("com.brisarix.Radio234032.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brisarix.Radio234032.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.brisarix.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name not in PlaylistStatus; only an expand error
                    // changes the screen.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            disableRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Builds a PendingIntent asking the audio service to play the given track. It carries the
     * player type, playlist id, the manager's action prefix, the title when non-empty, and a
     * nested PendingIntent for loading the playlist file; it returns null without a playlist or
     * item.
     */
    private PendingIntent getAutoPlayIntent(int trackNumber) {
        PendingIntent autoPlayIntent = null;
        if (playlist != null) {
            Playlist currentPlaylist = playlist;
            AudioItem selectedItem = playlist.getItem(trackNumber);
            if (selectedItem != null) {
                String trackTitle = selectedItem.title;
                // Fresh request codes from IdGenerator keep each PendingIntent distinct; with a
                // shared code, intents that differ only in extras would map to one PendingIntent.
                int requestCode = IdGenerator.next();
                Intent playIntent =
                        new Intent("com.brisarix.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                playIntent.putExtra("com.brisarix.extra.TRACK_INDEX", trackNumber);
                playIntent.putExtra("com.brisarix.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.brisarix.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.brisarix.extra.PLAYLIST_MANAGER_PREFIX", Radio234032_PlaylistManager.getActionPrefix());
                if (trackTitle != null && trackTitle.isEmpty() == false) {
                    playIntent.putExtra("com.brisarix.extra.TITLE", trackTitle);
                }
                Intent loadIntent = Radio234032_PlaylistManager.createLoadIntent(this, "Radio234032_playlist.json");
                playIntent.putExtra("com.brisarix.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(
                                this,
                                IdGenerator.next(),
                                loadIntent,
                                0));
                autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            }
        }
        return autoPlayIntent;
    }

    /**
     * Sets the current index, then plays only when the adapter has an item at that index and the
     * service is connected. The service receives this playlist with auto start off and a play
     * intent for the index; the cached title view is dropped so the next UI update reads the new
     * title.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(trackIndex);
        }
        if ((track != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brisarix.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            // When not bound, the same play intent is used to bind; otherwise the display is
            // refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Publishes a playlist built only from path, modes and id into the manager's slot, then asks
     * the manager to expand the four resource arrays and save the result to the json file. The
     * busy indicator runs until PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void refreshPlaylist() {
        Intent expandIntent = new Intent("com.brisarix.Radio234032.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio234032_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio234032/radio_playlist_804846_516441_234032";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio234032_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.brisarix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio234032_track_files);
        expandIntent.putExtra("com.brisarix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio234032_track_titles);
        expandIntent.putExtra("com.brisarix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio234032_track_descriptions);
        expandIntent.putExtra("com.brisarix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio234032_track_types);
        expandIntent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", "Radio234032_playlist.json");
        expandIntent.putExtra("com.brisarix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        enableRefreshAction();
    }

    /**
     * Checks each playlist item's cache entry in the background against the files on disk and,
     * when the service is connected, against what it plays. It sets states through the cache
     * service and returns whether any changed, so the list is redrawn at most once per run.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio234032 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = owner.playlist;
            boolean needsUiUpdate = false;
            // Without a playlist or a cache service nothing is checked, and the result is false.
            if (playlist == null || owner.audioCacheService == null) {
                if (owner.playlist != null) {
                    AudioCacheService audioCacheService = owner.audioCacheService;
                }
            } else {
                boolean keepCache = CachePreferences.isCacheEnabled();
                boolean autoQueue = CachePreferences.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // When the service plays another list, AudioItem.empty() is used as the
                    // playing item.
                    boolean isPlayingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem playingItem = isPlayingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = owner.playlist.size();
                    needsUiUpdate = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isNeededInCache = audioItem.matches(playingItem);
                            if (owner.audioCacheService.containsItem(url)) {
                                boolean removeFromCache = true;
                                CacheItem item = owner.audioCacheService.getItem(url);
                                // A downloaded flag is kept only while caching is enabled and the
                                // named file exists; otherwise the flag is cleared.
                                if (item.downloaded) {
                                    if (keepCache && owner.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(owner.audioCacheService.getFilePath(item.fileName)).exists()) {
                                        removeFromCache = false;
                                    }
                                    if (removeFromCache) {
                                        owner.audioCacheService.setDownloaded(url, false);
                                        needsUiUpdate = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCache && owner.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(owner.audioCacheService.getFilePath(item.fileName)).exists()) {
                                        owner.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needsUiUpdate = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // With auto download on, queued items that are downloadable and
                                // not streams are sent to download again.
                                if (autoQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingThisPlaylist || !isNeededInCache) {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        needsUiUpdate = true;
                                    }
                                }
                            }
                            // The playing item's row takes STREAMING, PLAYING or PAUSED from the
                            // service; a stopped service leaves it unchanged.
                            if (isPlayingThisPlaylist && isNeededInCache) {
                                AudioCacheService audioCacheService = owner.audioCacheService;
                                CacheItem.CacheState targetState = null;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        targetState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        targetState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    targetState = CacheItem.CacheState.PAUSED;
                                }
                                if (targetState != null) {
                                    audioCacheService.setItemStatus(url, targetState);
                                    needsUiUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    int playlistSize = owner.playlist.size();
                    needsUiUpdate = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (owner.audioCacheService.containsItem(url)) {
                                CacheItem item = owner.audioCacheService.getItem(url);
                                if (item.downloaded) {
                                    boolean fileExists = false;
                                    if (keepCache && owner.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(owner.audioCacheService.getFilePath(item.fileName)).exists()) {
                                        fileExists = true;
                                    }
                                    if (fileExists == false) {
                                        owner.audioCacheService.setDownloaded(url, false);
                                        needsUiUpdate = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCache && owner.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(owner.audioCacheService.getFilePath(item.fileName)).exists()) {
                                        owner.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needsUiUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(needsUiUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The adapter is refreshed only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsUiUpdate = (Boolean) result;
            if (!isCancelled() && needsUiUpdate && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Attaches or updates the adapter for the current playlist, scrolls to the saved list index (0
     * when none), then runs any pending auto-play. Auto-play needs both a playlist and a service;
     * without the service the flags stay set for onServiceConnected.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        int currentIndex;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio234032);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            currentIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentIndex);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            boolean isPreparing;
            // AutoPlayTrack takes precedence over the fresh-launch play of track 0; each starts
            // only when the service is stopped, or paused on another list.
            if (autoPlayTrack >= 0) {
                currentIndex = autoPlayTrack;
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                isPreparing = audioService.isStopped();
                if (isPreparing || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(currentIndex);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                currentIndex = 0;
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                isPreparing = audioService.isStopped();
                if (isPreparing || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(currentIndex);
                }
            } else {
                // With no auto-play pending it returns without touching autoPlayPending.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * The stored PLAYLIST_MODE preference wins; without it, the playlist's mode, then the
     * service's, then SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = getSharedPreferences("com.brisarix.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == RecyclerView.NO_POSITION) {
                currentIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", currentIndex);
                    if (playlist != null) {
                        ed.putString("playerState"
                                , playlist.playbackState.name());
                        ed.putInt("currentTrack"
                                , playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True only when a service and a playlist both exist and the playlist isSameAs the service's.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Writing system settings needs a runtime grant only from API 23, so earlier versions report
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE means no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void enableRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    /**
     * Collapses the indicator if the item exists, and clears any pending request.
     */
    private void disableRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates title, time and buttons only while the service plays this list. The title is read
     * only when the cached title view is null, as after onStop or playTrack, and the one-second
     * progress updates start while playing.
     */
    private void updatePlaybackUi() {
        int position;
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if ((audioService.isPlaying()) && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist goes into the manager's static slot before SAVE is sent; the intent carries
     * only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.brisarix.Radio234032.PlaylistManager.action.SAVE", null, this, Radio234032_PlaylistManager.class);
        saveIntent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", "Radio234032_playlist.json");
        Radio234032_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
