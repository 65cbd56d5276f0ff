/*
 * Runs a radio player screen that binds to AudioService for playback and to AudioCacheService for
 * download state, and shows the playlist in a RecyclerView. The playlist is built straight from
 * resource arrays, or, when expandable, loaded, expanded and saved by Radio234044_PlaylistManager,
 * whose local broadcasts replace the playlist field and hand it to the service. Binding and
 * receiver registration happen in onStart and are undone in onStop. Track info flows through
 * dialog 3, a background task and callbacks, then dialog 2, whose fields survive recreation
 * through the saved state.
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
 * The track-info fields below are package-private rather than private, so other classes in the
 * package can read and set them.
 */
public class Radio234044
    extends AndromoActivity
    implements View.OnClickListener,
	       PlaylistAdapter.OnTrackClickListener,
	       PlaylistAdapter.OnTrackMenuListener
{
    /**
     * Null until playbackConnection connects, and cleared in onDestroy. Most methods null-check it
     * because binding finishes asynchronously after onStart.
     */
    private AudioService audioService;

    /**
     * -1 means not yet looked up. onCreate fills it from StationNames, and the share fallbacks use
     * it to name the station.
     */
    int stationId = -1;
    /**
     * Ringtone request in progress while a permission or settings screen is open: 1 for ringtone,
     * 2 for notification, 3 for alarm, and -1 for none.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of that request, or -1. It is used once the grant arrives.
     */
    private int pendingTrackIndex = -1;

    /**
     * Set when the playback connection reports connected, and cleared in onStop after unbinding.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, so a second onStart before the connection arrives does
     * not bind twice.
     */
    private boolean serviceBinding = false;
    /**
     * Only guard against binding the cache service twice, since that bind has no in-flight flag.
     */
    private boolean cacheBound;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode streamMode = PlaybackMode.STREAM;

    // Context menu entries.
    private boolean ringtoneEnabled = false;
    /**
     * With ringtoneEnabled and shareEnabled, these decide which context menu groups 1 to 4
     * onCreateTrackMenu adds, and whether onContextItemSelected acts on them.
     */
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;

    private static boolean defaultEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action; otherwise the action is pinned to
     * the toolbar.
     */
    private boolean shareVisible = true;

    /**
     * Static helper, used here by isParentReachable.
     */
    private static AndromoActivity.AndromoPreferences sharedHelper = new AndromoActivity.AndromoPreferences();

    // UI widgets
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Track list
    protected LinearLayoutManager layoutManager;
    /**
     * Its adapter is a PlaylistAdapter, installed by refreshList; several methods cast
     * getAdapter() to it.
     */
    protected RecyclerView recyclerView;

    // Player status
    private TextView trackTitleView;
    /**
     * Time label. The blink runnable also hides and shows it while playback is paused, and
     * progressRunnable reposts on it when no seek bar is cached.
     */
    private TextView currentTimeView;
    /**
     * Looked up only when a Stopped state arrives, and nulled in onStop.
     */
    private SeekBar seekBar;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved as StatusText, restored in onCreate, and
     * compared with no_track to decide whether to blank the title.
     */
    private String statusText;

    // Actionbar
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Decides whether the playlist comes from the manager (load, expand, save) or directly from
     * the resource arrays.
     */
    private boolean playlistIsExpandable;

    // Services
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one sync runs at a time: syncCache cancels the previous task before starting
     * another, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info dialog
    private View trackInfoView;
    /**
     * Lookup running behind dialog 3. It is cancelled when that dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo.
     */
    BackgroundTask trackInfoTask;
    /**
     * Compared with item uris by isNewTrack and saved under LastBad7Html. Being volatile, a write
     * from any thread is seen by later reads.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should hold track info. Its OK button and cancel clear it, and it is
     * saved so a recreated screen knows a dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being looked up. onPrepareDialog for dialog 3 reads it, and a null there
     * posts the error runnable. It is saved as a Parcelable.
     */
    AudioItem gettingTrackInfo;
    /**
     * Values shown in dialog 2. A null or empty value hides its heading, divider and text, except
     * the title, which falls back to track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's scroll view. It is captured in onSaveInstanceState and
     * reapplied after layout by onPrepareDialog.
     */
    int trackInfoScrollY;

    // Runtime state
    private Playlist playlist;
    private Playlist.PlaylistLoader pendingLoader;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset by the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner when it is set.
     */
    private boolean progressActive;
    /**
     * Created once and reused by showToast, so each new message replaces the visible one instead
     * of queueing behind it.
     */
    private Toast toast = null;
    private int toolbarTextColor = -536870913;
    private int toolbarTextColorAlt = -536870913;
    /**
     * Track index from the AutoPlayTrack launch extra, or -1. Whichever of onServiceConnected or
     * refreshList first sees both playlist and service consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh launch that did not come from the notification. It asks to play track 0 when
     * the service is stopped, or paused on another playlist.
     */
    private boolean autoPlayPending;
private boolean titleBlinkOn = false;
/**
 * Runnable handed to BlinkTimer. Each run flips currentTimeView between visible and invisible. The
 * timer is started whenever playback is found paused, and each stop site forces the label visible
 * again.
 */
private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
	    @Override
	    public final void run() {
		if (currentTimeView != null) {
		    if (titleBlinkOn) {
			currentTimeView.setVisibility(View.VISIBLE);
		    } else {
			currentTimeView.setVisibility(View.INVISIBLE);
		    }
		    titleBlinkOn = !titleBlinkOn;
		}
	    }
	});

    // System
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * On connect, syncs the controls, starts blinking if paused, reconciles the screen's playlist
     * with the service's, performs any pending auto-play and starts a cache sync.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
	    @Override
	    public final void onServiceConnected(ComponentName className, IBinder service) {
		// Service taken from the binder's serviceRef. The checks below allow it to be null.
		audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
		serviceBound = true;
		syncPlaybackUi();
 
		if (audioService != null) {
		    if(isPlaybackActive()) {
			if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
			    if(blinkHandler != null) {blinkHandler.start();}
			}
		    }	
		}

		if (playlist != null && audioService != null) {
		    Playlist oldPlaylist = audioService.getPlaylist();
		    if (oldPlaylist == null || oldPlaylist.size() == 0) {
			// The service is not playing anything. Load the playlist into it.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
		    } else {
			// If the service already holds an equivalent playlist, the screen adopts the service's
			// instance so indices and state match. A different playlist is left playing untouched.
			if (playlist.isSameAs(oldPlaylist)) {
			    playlist = oldPlaylist;
			    audioService.playerType = 3;
			    audioService.setAutoStart(false);
			    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			    if (adapter != null) {
				adapter.setPlaylist(oldPlaylist);
			    }
			}
		    }

		    // An explicit launch track wins over autoPlayPending. Both are consumed here, so
		    // refreshList does not start playback a second time.
		    if (autoPlayTrack >= 0) {
			playTrack(autoPlayTrack);
			autoPlayTrack = -1;
			autoPlayPending = false;
		    } else if(autoPlayPending) {
			// Track 0 starts only if nothing is loaded or playing, or the service is paused on a
			// different playlist. Paused on this same list stays paused.
			if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
			    playTrack(0);
			}
			autoPlayPending = false;
		    }
		}
		// Runs after the playlist handover, so cache states are checked against the service's
		// current item.
		syncCache();
	    }
 
	    @Override
	    public final void onServiceDisconnected(ComponentName className) {
		serviceBound = false;
	    }
	};

    /**
     * Once bound, selects the shared cache file, merges this screen's own file into it, then
     * syncs. On disconnect the flag and pending loader are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
	    @Override
	    public final void onServiceConnected(ComponentName className, IBinder service) {
		audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
		cacheBound = true;

		audioCacheService.selectFile("audio_cache.dat");
		audioCacheService.mergeAndDelete("Radio234044_cache.dat");
		syncCache();
	    }
 
	    @Override
	    public final void onServiceDisconnected(ComponentName className) {
		cacheBound = false;
		pendingLoader = null;
	    }
    };

    /**
     * Replaces any running CacheSyncTask with a fresh one. The task reads the screen through its
     * activity field, so that field must be set before execute.
     */
    private void syncCache() {
	if (cacheSyncTask != null)
	    cacheSyncTask.cancel(true);
	cacheSyncTask = new CacheSyncTask();
	cacheSyncTask.activity = this;
	cacheSyncTask.execute();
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
    protected boolean isDetailActivity() {
	return false;
    }

    @Override
    protected boolean isParentReachable() {
	return sharedHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
	return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
	return getString(R.string.Radio234044_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
	return "Radio";
    }

    @Override
    protected void setContentView() {
	setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls, restores saved state, reads launch extras, and then gets the playlist
     * either from resources or from the playlist manager. The saved track-info flags are read
     * before the load request because they decide its maximum age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// Get local broadcast manager.
	localBroadcastManager = LocalBroadcastManager.getInstance(this);

	setToolbarTitle(R.string.Radio234044_activity_title);

	// Inflate the player controls.
	ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
	// The stub is replaced by radio_controls. NO_ID keeps the inflated root's own id, so the
	// buttons below can be found by id.
	if (controlsStub != null) {
	    controlsStub.setLayoutResource(R.layout.radio_controls);
	    controlsStub.setInflatedId(View.NO_ID);
	    View controls = controlsStub.inflate();
	    if (controls == null) {
		controlsStub.setVisibility(View.GONE);
	    }
	}

	// Set up player buttons.
	if (playButton == null) {
	    // Buttons are looked up lazily and null-checked, so a layout without a button just skips
	    // its listener.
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

	// Prepare list.
	recyclerView = (RecyclerView) findViewById(R.id.recycler);
	// Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
	recyclerView.setHasFixedSize(true);

	// Use a linear layout manager:
	layoutManager = new LinearLayoutManager(this);
	recyclerView.setLayoutManager(layoutManager);

	// Get station id.
	if (stationId == -1) {
	    stationId = StationNames.getStationId(this);
	}

	// Restore state:
	boolean trackInfoPending;
	boolean fromNotification = false;

	if (savedInstanceState != null) {

	    showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	    // An open dialog or an unfinished lookup both count as pending, which later forces a zero
	    // maximum age on the playlist load.
	    trackInfoPending = showingTrackInfo;
	    lastBadHtml = savedInstanceState.getString("LastBad7Html");

	    gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
	    if (gettingTrackInfo != null) {
		// A saved lookup item also counts as pending, even when no dialog was showing.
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
	    if (statusText != null) {
		// Restores the title at once; this also caches trackTitleView.
		setTrackTitle(statusText);
	    }
	    progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
	    playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

	} else {
	    trackInfoPending = false;
	}

	// Get launch parameters.
	Intent intent = getIntent();
	if (intent != null) {

	    // Get "auto play track" parameter.
	    autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

	    fromNotification = intent.getBooleanExtra("fromNotification", false);
	}

	// Auto-play applies only to a first launch that did not come from the notification. A
	// recreated or notification-started screen leaves current playback alone.
	autoPlayPending = (savedInstanceState == null && !fromNotification);

	// Load playlist.
	if (Radio234044_PlaylistManager.isLoading(this)) {
	    // The manager is already loading (for example from before recreation), so no new request
	    // is sent. Only a fresh start recomputes the expandable flags, and the spinner starts if
	    // the manager is expanding.
	    if (savedInstanceState == null) {
		refreshNeeded = playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio234044_track_types, R.array.Radio234044_track_files);
	    }
	    if (Radio234044_PlaylistManager.isExpanding(this)) {
		startRefreshSpinner();
	    }

	} else {

	    // Expandable playlists are handled by the playlist manager; all others are built here from
	    // the resource arrays.
	    playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio234044_track_types, R.array.Radio234044_track_files);

	    if (!playlistIsExpandable) {
		// Built synchronously from the files, titles, descriptions and types arrays with the saved
		// shuffle mode and repeat off, then shown at once.
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio234044/radio_playlist_804846_516441_234044";
		Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio234044_track_files, R.array.Radio234044_track_titles, R.array.Radio234044_track_descriptions, R.array.Radio234044_track_types);
		resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		resourceBuilder.shuffleMode = getPlaylistMode();
		resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
		resourceBuilder.id = getClass().getName();
		playlist = resourceBuilder.build();

		refreshList();

	    } else {
		refreshNeeded = true;

		// Maximum age of the saved playlist: one day, or none while track info is pending.
		long maxAgeMillis = !showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L;
		// The manager answers by broadcast: PLAYLIST_LOADED adopts the list, and
		// PLAYLIST_NOT_LOADED starts an expand. Both are handled in PlaylistManagerReceiver.
		Intent loadIntent = new Intent("com.brisarix.Radio234044.PlaylistManager.action.LOAD", null, this, Radio234044_PlaylistManager.class);
		loadIntent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", "Radio234044_playlist.json");
		loadIntent.putExtra("com.brisarix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	    }
	}

	// Volume keys control the music stream.
	setVolumeControlStream(AudioManager.STREAM_MUSIC);

	// Load the content ad.
	AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

	// Get display rotation.
	WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	// The rotation is read once here and stored in displayRotation.
	Display display = window.getDefaultDisplay();
	if (display != null) {
	    displayRotation = display.getRotation();
	}

	// Tint the player controls to the toolbar text color.
	applyToolbarColor(-1);
    }

    /**
     * Cancels any running lookup and drops the pending item and the service reference before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
	if (trackInfoTask != null) {
	    trackInfoTask.cancel(true);
	    trackInfoTask = null;
	}

	gettingTrackInfo = null;
	audioService = null;

	super.onDestroy();
    }

    /**
     * Writes the track-info and menu state under the keys onCreate reads back. The scroll offset
     * is refreshed from the live scroll view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);

	// Skipped when null, so getParcelable in onCreate returns null and no lookup counts as
	// pending.
	if (gettingTrackInfo != null) {
	    outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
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
	outState.putString("TrackInfoTitle", trackInfoTitle);
	outState.putString("TrackInfoAlbum", trackInfoAlbum);
	outState.putString("TrackInfoArtist", trackInfoArtist);
	outState.putString("TrackInfoYear", trackInfoYear);
	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	outState.putString("TrackInfoDescription", trackInfoDescription);

	outState.putBoolean("StartProgressWhenActionReady", progressActive);
	outState.putBoolean("NeedRefreshAction", refreshNeeded);
	outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
	outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three receivers. Each step is guarded so repeated
     * starts do not double-bind or double-register, and onStop undoes each one.
     */
    @Override
    protected void onStart() {
	super.onStart();
	streamMode = PodcastPreferences.getPlaybackMode(this);

	if (!serviceBound && !serviceBinding) {
	    serviceBinding = true;
	    Intent startIntent = new Intent("com.brisarix.audio.action.START", null, this, AudioService.class);
	    // Player type 3 travels with this start request and is set on the service each time this
	    // screen hands it a playlist.
	    startIntent.putExtra("com.brisarix.extra.PLAYER_TYPE", 3);
	    bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
	}
	if (!cacheBound)
	    bindService(new Intent("com.brisarix.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

	if (audioServiceReceiver == null) {
	    // State, now-playing text, position, track change and error broadcasts all go to
	    // AudioServiceReceiver.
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
	    // Load, not-loaded, saved, expanded and error results from this screen's playlist manager.
	    IntentFilter filter = new IntentFilter("com.brisarix.Radio234044.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    filter.addAction("com.brisarix.Radio234044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    filter.addAction("com.brisarix.Radio234044.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    filter.addAction("com.brisarix.Radio234044.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    filter.addAction("com.brisarix.Radio234044.PlaylistManager.broadcast.ERROR");
	    filter.addCategory(Intent.CATEGORY_DEFAULT); 
	    playlistManagerReceiver = new PlaylistManagerReceiver();
	    if (playlistManagerReceiver != null) {
		localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
	    }
	}

	// Updates the controls from whatever service reference is still held; onServiceConnected
	// repeats this once the bind completes.
	syncPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds, unregisters receivers and drops cached views.
     */
    @Override
    protected void onStop() {
	super.onStop();

	if (playlistIsExpandable && !Radio234044_PlaylistManager.isSaving(this)) {
	    savePlaylist();
	}

	if (cacheSyncTask != null) {
	    cacheSyncTask.cancel(true);
	    cacheSyncTask = null;
	}

	if (serviceBound) {
	    unbindService(playbackConnection);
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

	// Nulled views are looked up again: the title by setTrackTitle, and the seek bar only when a
	// Stopped state arrives.
	trackTitleView = null;
	seekBar = null;

	stopRefreshSpinner();
    }

    @Override
    protected void onRestart() {
	super.onRestart();
	if (playlistIsExpandable) {
	    AdManager.refresh();
	}
    }

    @Override
    protected void onResume() {
	super.onResume();
    }

    /**
     * Saving on every pause keeps the scroll row and current track even when the screen is never
     * stopped cleanly.
     */
    @Override
    protected void onPause() {
	super.onPause();

	savePreferences();
	retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
	// Marks that a configuration change is keeping this instance; the flag is cleared by the next
	// onPause.
	retainingInstance = true;
	return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For dialog 2, fills the views from the trackInfo fields each time it is shown. For dialog 3,
     * starts the background lookup that later opens dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
	super.onPrepareDialog(id, dialog);

	String text;

	switch (id) {
	case 2:

	    // Nothing to fill until onCreateDialog has inflated the view and a result has set
	    // showingTrackInfo.
	    if (!showingTrackInfo || trackInfoView == null) {
		return;
	    }
	    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
	    if (titleText != null) {
		// Null or empty title shows track_has_no_title instead.
		text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
		titleText.setText(text);
	    }

	    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
	    View artistLine = trackInfoView.findViewById(R.id.artist_line);
	    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
	    // Each section (artist, album, year, shoutcast, description) shows its heading, divider
	    // and text only when its value is non-empty; otherwise all three are GONE.
	    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		if (artistHeading != null) {
		    artistHeading.setVisibility(View.VISIBLE);
		}
		if (artistLine != null) {
		    artistLine.setVisibility(View.VISIBLE);
		}
		if (artistText != null) {
		    artistText.setText(trackInfoArtist);
		    artistText.setVisibility(View.VISIBLE);
		}

	    } else {
		if (artistHeading != null) {
		    artistHeading.setVisibility(View.GONE);
		}
		if (artistLine != null) {
		    artistLine.setVisibility(View.GONE);
		}
		if (artistText != null) {
		    artistText.setVisibility(View.GONE);
		}
	    }

	    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
	    View albumLine = trackInfoView.findViewById(R.id.album_line);
	    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
	    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		if (albumHeading != null) {
		    albumHeading.setVisibility(View.VISIBLE);
		}
		if (albumLine != null) {
		    albumLine.setVisibility(View.VISIBLE);
		}
		if (albumText != null) {
		    albumText.setText(trackInfoAlbum);
		    albumText.setVisibility(View.VISIBLE);
		}

	    } else {
		if (albumHeading != null) {
		    albumHeading.setVisibility(View.GONE);
		}
		if (albumLine != null) {
		    albumLine.setVisibility(View.GONE);
		}
		if (albumText != null) {
		    albumText.setVisibility(View.GONE);
		}
	    }

	    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
	    View yearLine = trackInfoView.findViewById(R.id.year_line);
	    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
	    if (trackInfoYear != null && trackInfoYear.length() > 0) {
		if (yearHeading != null) {
		    yearHeading.setVisibility(View.VISIBLE);
		}
		if (yearLine != null) {
		    yearLine.setVisibility(View.VISIBLE);
		}
		if (yearText != null) {
		    yearText.setText(trackInfoYear);
		    yearText.setVisibility(View.VISIBLE);
		}

	    } else {
		if (yearHeading != null) {
		    yearHeading.setVisibility(View.GONE);
		}
		if (yearLine != null) {
		    yearLine.setVisibility(View.GONE);
		}
		if (yearText != null) {
		    yearText.setVisibility(View.GONE);
		}
	    }

	    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
	    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
	    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		if (shoutcastHeading != null) {
		    shoutcastHeading.setVisibility(View.VISIBLE);
		}
		if (shoutcastLine != null) {
		    shoutcastLine.setVisibility(View.VISIBLE);
		}
		if (shoutcastText != null) {
		    shoutcastText.setText(trackInfoShoutcast);
		    shoutcastText.setVisibility(View.VISIBLE);
		}

	    } else {
		if (shoutcastHeading != null) {
		    shoutcastHeading.setVisibility(View.GONE);
		}
		if (shoutcastLine != null) {
		    shoutcastLine.setVisibility(View.GONE);
		}
		if (shoutcastText != null) {
		    shoutcastText.setVisibility(View.GONE);
		}
	    }

	    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
	    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
	    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
	    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		if (descriptionHeading != null) {
		    descriptionHeading.setVisibility(View.VISIBLE);
		}
		if (descriptionLine != null) {
		    descriptionLine.setVisibility(View.VISIBLE);
		}
		if (descriptionText != null) {
		    descriptionText.setText(trackInfoDescription);
		    descriptionText.setVisibility(View.VISIBLE);

		    // Only a non-empty description restores the saved scroll offset.
		    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
		    if (scrollView != null) {
			// Posted so the scroll runs after the pending layout pass, when the content has a
			// height and the restored offset can take effect.
			scrollView.post(new Runnable() { public void run() {
				    scrollView.scrollTo(0, trackInfoScrollY);
				}});
		    }
		}

	    } else {
		if (descriptionHeading != null) {
		    descriptionHeading.setVisibility(View.GONE);
		}
		if (descriptionLine != null) {
		    descriptionLine.setVisibility(View.GONE);
		}
		if (descriptionText != null) {
		    descriptionText.setVisibility(View.GONE);
		}
	    }

	    break;

	case 3:
	    // No item means nothing to look up. The error runnable is posted rather than run, so it
	    // removes dialog 3 after this prepare call returns.
	    AudioItem item = gettingTrackInfo;
	    if (item == null) {
		if (handler != null) {
		    handler.post(new Radio234044TrackErrorRunnable(this));
		}
		return;
	    }

	    // Live streams go through MetadataFetchTask and Radio234044MetadataCallback. Other items
	    // go through AssetInfoTask or StreamInfoTask with Radio234044TrackInfoCallback.
	    if (item.type.isLiveStream()) {
		// isNewTrack is false when the uri equals lastBadHtml. Then no fetch is made, and
		// showTrackInfo gets empty stats, so only the title and description appear.
		if (isNewTrack(item.uri)) {
		    gettingTrackInfo = item;
		    Radio234044MetadataCallback callback = new Radio234044MetadataCallback(this, item);
		    MetadataFetchTask task = new MetadataFetchTask(callback);
		    trackInfoTask = task;
		    task.execute(new String[]{item.uri});

		} else {
		    showTrackInfo(item, StreamStats.empty());
		}

	    } else {
		gettingTrackInfo = item;
		Radio234044TrackInfoCallback callback = new Radio234044TrackInfoCallback(this, item);
		if (item.isAsset()) {
		    AssetInfoTask task = new AssetInfoTask(callback);
		    trackInfoTask = task;

		    // Prefix the playlist folder to the asset path.
		    try {
			// The asset path is relative to the playlist folder: uri "a.mp3" with folder "radio"
			// opens "radio/a.mp3"; a null or empty folder opens "a.mp3".
			String relativePath = item.uri;
			String folder = playlist.folder;
			if (folder != null && !"".equals(folder)) {
			    relativePath = folder + "/" + relativePath;
			}
			AssetFileDescriptor afd = getAssets().openFd(relativePath);
			task.execute(new AssetFileDescriptor[]{afd});
		    } catch (IOException e) {
			// If the asset cannot be opened, the lookup is dropped and the fallback runnable shows
			// the dialog with just the title and description.
			e.printStackTrace();
			trackInfoTask = null;
			gettingTrackInfo = null;
			if (handler != null) {
			    handler.post(new Radio234044TrackInfoRunnable(this, item));
			}
		    }

		} else {
		    StreamInfoTask task = new StreamInfoTask(callback);
		    trackInfoTask = task;
		    task.execute(new String[]{item.uri});
		}
	    }
	    break;

	default:
	    break;
	}
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. onPrepareDialog
     * refills them before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
	switch (id) {
	case 2:
	    // The inflated view is kept, so onPrepareDialog and onSaveInstanceState can reach its text
	    // views and scroll view.
	    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	    return new android.support.v7.app.AlertDialog.Builder(this)
		.setView(trackInfoView)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
			    // Closing the dialog by either path clears the flag, so it is not treated as open
			    // after recreation.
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

	case 3:
	    ProgressDialog progressDialog = new ProgressDialog(this);
	    progressDialog.setMessage(getString(R.string.getting_track_info));
	    progressDialog.setIndeterminate(true);
	    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    @Override
		    public final void onCancel(DialogInterface dialog) {
			// Only with a running task: the task is cancelled, the pending item dropped and dialog
			// 3 removed, so a later request builds a fresh progress dialog.
			if (trackInfoTask != null) {
			    trackInfoTask.cancel(true);
			    trackInfoTask = null;
			    gettingTrackInfo = null;
			    Radio234044.this.removeDialog(3);
			}
		    }
		});
	    return progressDialog;

	default:
	    return super.onCreateDialog(id);
	}
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
	return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is pinned when shareVisible. Refresh is kept only when refreshNeeded, and a spinner
     * request saved in progressActive is replayed now that the refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.radio_list_options_menu, menu);

	if (shareVisible) {
	    MenuItem shareMenuItem = menu.findItem(R.id.share);
	    if (shareMenuItem != null) {
		shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		if (shareMenuItem != null) {
		    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
		}
	    }
	} else {
	    menu.removeItem(R.id.share);
	}

	if (refreshNeeded) {
	    refreshMenuItem = menu.findItem(R.id.refresh);
	    if (progressActive) {
		startRefreshSpinner();
	    }
	} else {
	    refreshMenuItem = null;
	    menu.removeItem(R.id.refresh);
	}

	return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items that leave handled false are also offered to the superclass. Shuffle items always are,
     * and repeat items only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	boolean handled = true;

	switch (item.getItemId()) {

	case R.id.shuffle_mode_off:
	    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	    handled = false;
	    break;

	case R.id.shuffle_mode_on:
	    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
	    handled = false;
	    break;

	case R.id.repeat_mode_off:
	    if (playlist != null) {
		setRepeatMode(Playlist.RepeatMode.OFF, null);
		break;
	    } else {
		handled = false;
	    }
	    break;

	case R.id.repeat_mode_single:
	    if (playlist != null) {
		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		break;
	    } else {
		handled = false;
	    }
	    break;

	case R.id.repeat_mode_all:
	    if (playlist != null) {
		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		break;
	    } else {
		handled = false;
	    }
	    break;

	case R.id.goto_current_track:
	    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    break;

	// Saves the scroll row, then asks the manager to rebuild the playlist; the result arrives as
	// PLAYLIST_EXPANDED or ERROR.
	case R.id.refresh:
	    savePreferences();
	    expandPlaylist();
	    getAnalyticsEventName();
	    getActivityTitleForAnalytics();
	    break;

	case R.id.share:
	    String shareText;
	    // Text comes from the service's now-playing text plus the uri when the item allows sharing
	    // it; else from the screen's current item; else from the station name. Example: title
	    // "Song" with shareable uri u gives listening_to("Song"), a space, then u.
	    if (audioService != null && audioService.hasCurrentTrack()) {
		String title = audioService.getNowPlayingText();
		// The no_track placeholder counts as no title.
		if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
		    shareText = getString(R.string.listening_to, title);
		} else {
		    shareText = "";
		}
		AudioItem currentItem = audioService.getCurrentItem();
		if (currentItem != null && currentItem.shouldShareUri()) {
		    if (shareText.length() > 0) {
			shareText += " ";
		    }
		    shareText += currentItem.uri;
		}
	    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
		AudioItem currentItem = playlist.getCurrentItem();
		shareText = buildNowPlayingText(currentItem);
	    } else {
		shareText = "";
	    }

	    // Empty text falls back to listening_to with the station name, so the share never carries
	    // an empty string.
	    if (shareText.length() == 0) {
		String appName = StationNames.getStationName(this, stationId);
		shareText = getString(R.string.listening_to, appName);
	    }
	    Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    shareIntent.setType("text/plain");
	    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
	    startActivity(shareIntent);
	    break;

	case R.id.stop:
	    if (audioService != null) {
		Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		startService(intent1);
	    }
	    break;

	default:
	    handled = false;
	}

	if (!handled) {
	    if (super.onOptionsItemSelected(item)) {
		return true;
	    } 
	    return false;
	}
	return true;
    }

    /**
     * Play hands this screen's playlist to the service and starts at its current index, or 0
     * without a playlist. Prev and next go through the service only when it holds this playlist;
     * otherwise they move the local index and redraw the list.
     */
    @Override
    public void onClick(View view) {
	if (view == null) {
	    return;
	}
	int id = view.getId();

	if (id == R.id.play) {
	    if (audioService != null) {
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.brisarix.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		intent.putExtra("com.brisarix.extra.PLAYER_TYPE", 3);
		startService(intent);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	    }

	} else if (id == R.id.pause) {
	    if (audioService != null) {
		startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	    }

	} else if (id == R.id.stop) {
	    if (audioService != null) {
		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	    }

	} else if (id == R.id.prev) {
	    if (isPlaybackActive()) {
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

	} else if (id == R.id.next) {
	    if (isPlaybackActive()) {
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

	} else if (id == R.id.indicator_shuffle) {
	    // Toggles between sequential and shuffle and toasts the new state.
	    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
		setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	    } else {
		setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	    }

	} else if (id == R.id.indicator_repeat) {
	    // Repeat cycles off, one track, all tracks, then off again. A missing playlist or mode
	    // counts as off.
	    Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	    switch (mode) {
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
     * Group id names the action, and item id carries the track position, which
     * onContextItemSelected reads back. The ringtone entry also requires hasPhone().
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int position) {
	if (playlist != null && playlist.isValidIndex(position)) {
	    AudioItem item = playlist.getItem(position);

	    if (item != null) {
		contextMenu.setHeaderTitle(item.title);
		// Track info is offered only when the position resolves to an item.
		contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
	    } else {
		contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
	    }

	    if (ringtoneEnabled && hasPhone()) {
		contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
	    }
	    if (notificationSoundEnabled) {
		contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
	    }
	    if (alarmSoundEnabled) {
		contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
	    }
	    if (shareEnabled) {
		contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
	    }
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onTrackClick(int idx) {
	if (idx < 0) {
	    return;
	}
	playTrack(idx);

	getAnalyticsEventName();
	getActivityTitleForAnalytics();
    }

    /**
     * Item id is the track position and group id the action; an id of -1 goes straight to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
	int position;

	position = item.getItemId();

	boolean handled = true;

	if (position == -1) {
	    return super.onContextItemSelected(item);
	}

	switch (item.getGroupId()) {

	case 1:
	    if (ringtoneEnabled) {
		// Below API 23, canWriteSettings already returns true. From 23 on, without the grant the
		// user is first asked to open the system settings screen.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings()) {
		    setRingtoneWithPermission(1, position);
		} else {
		    requestWriteSettingsPermission(1, position);
		}
	    }
	    break;

	case 2:
	    if (notificationSoundEnabled) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings()) {
		    setRingtoneWithPermission(2, position);
		} else {
		    requestWriteSettingsPermission(2, position);
		}
	    }
	    break;

	case 3:
	    if (alarmSoundEnabled) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings()) {
		    setRingtoneWithPermission(3, position);
		} else {
		    requestWriteSettingsPermission(3, position);
		}
	    }
	    break;

	case 4:
	    if (shareEnabled) {
		Intent shareIntent = null;
		AudioItem shareItem = null;
		if (playlist != null) {
		    shareItem = playlist.getItem(position);
		    if (shareItem != null) {

			// Make sure the intent will have some text in it (so the user doesn't share nothing).
			String text = buildNowPlayingText(shareItem);

			if (text.length() == 0) {
			    String appName = StationNames.getStationName(this, stationId);
			    text = getString(R.string.listening_to, appName);
			}
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		    } else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		    }
		} else {
		    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		if (shareIntent != null) {
		    startActivity(shareIntent);
		}
	    }
	    break;

	// Stores the item and shows dialog 3, whose onPrepareDialog starts the lookup.
	case 6:
	    if (playlist != null) {
		AudioItem infoItem = playlist.getItem(position);
		if (infoItem != null) {
		    infoItem.type.isLiveStream();
		    gettingTrackInfo = infoItem;
		    showDialog(3);
		}
	    }
	    break;

	case 14:
	case 15:
	    playTrack(position);
	    getAnalyticsEventName();
	    getActivityTitleForAnalytics();
	    break;

	// Pauses only if the service holds this playlist and the chosen row is its current track; any
	// other row is ignored.
	case 16:
	    if (audioService != null && playlist != null
		&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
		audioService.playerType = 3;
		audioService.setAutoStart(false);
		Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		startService(intent);
	    }
	    break;

	// Same rule as pause: only the current track of the service's copy of this playlist is
	// stopped.
	case 17:
	    if (audioService != null && playlist != null
		&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
		audioService.playerType = 3;
		audioService.setAutoStart(false);
		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		startService(intent);
	    }
	    break;

	// Sets the cache progress for the row's uri to 0, first stopping playback if that row is the
	// one playing. The list is redrawn only if a reset happened.
	case 18:
	    boolean progressReset = false;
	    if (audioService != null && playlist != null) {
		if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
		    audioService.playerType = 3;
		    audioService.setAutoStart(false);
		    audioService.stopPlayback();
		    progressReset = true;
		    if (audioCacheService != null) {
			audioCacheService.setProgress(playlist.getUri(position), 0);
		    }
		} else {
		    if (audioCacheService != null) {
			progressReset = true;
			audioCacheService.setProgress(playlist.getUri(position), 0);
		    }
		}
	    }
	    if (progressReset) {
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
		    adapter.notifyDataSetChanged();
		}
	    }
	    break;

	// Deletes directly through the bound cache service, or by a DELETE intent when it is not
	// bound.
	case 19:
	    if (playlist != null) {
		AudioItem trackItem = playlist.getItem(position);
		if (trackItem != null) {
		    if (audioCacheService != null) {
			audioCacheService.deleteItem(trackItem.uri);
		    } else {
			Intent deleteIntent = new Intent("com.brisarix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			deleteIntent.putExtra("com.brisarix.extra.FROM_URI", trackItem.uri);
			startService(deleteIntent);
		    }
		}
	    }
	    break;

	// Download and play: builds a PLAY intent for this position and playlist, wraps it and a
	// playlist load intent in PendingIntents, and passes them with the download request.
	case 11:
	    if (playlist != null) {
		AudioItem trackItem = playlist.getItem(position);
		// Only downloadable items that are not live streams qualify.
		if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
		    // Fresh request codes from IdGenerator keep these PendingIntents from being matched
		    // with earlier ones that share the same intent.
		    int autoPlayRequestCode = IdGenerator.next();
		    Playlist autoPlayPlaylist = playlist;
		    String autoPlayTitle = trackItem.title;
		    Intent autoPlayIntent = new Intent("com.brisarix.audio.action.PLAY", null, this, AudioService.class);
		    autoPlayIntent.putExtra("com.brisarix.extra.TRACK_INDEX", position);
		    autoPlayIntent.putExtra("com.brisarix.extra.PLAYER_TYPE", 3);
		    if (autoPlayPlaylist != null) {
			autoPlayIntent.putExtra("com.brisarix.extra.PLAYLIST_ID", autoPlayPlaylist.id);
		    }
		    autoPlayIntent.putExtra("com.brisarix.extra.PLAYLIST_MANAGER_PREFIX", Radio234044_PlaylistManager.getActionPrefix());
		    if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
			autoPlayIntent.putExtra("com.brisarix.extra.TITLE", autoPlayTitle);
		    }
		    Intent loadIntent = Radio234044_PlaylistManager.createLoadIntent(this, "Radio234044_playlist.json");
		    autoPlayIntent.putExtra("com.brisarix.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
		    PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, autoPlayRequestCode, autoPlayIntent, 0);
		    if (autoPlayPendingIntent != null) {
			if (audioCacheService != null) {
			    audioCacheService.enqueueDownload(trackItem.uri, false, true, autoPlayPendingIntent);
			} else {
			    Intent downloadIntent = new Intent("com.brisarix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			    downloadIntent.putExtra("com.brisarix.extra.FROM_URI", trackItem.uri);
			    downloadIntent.putExtra("com.brisarix.extra.AUTOPLAY", true);
			    downloadIntent.putExtra("com.brisarix.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
			    startService(downloadIntent);
			}
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		    } else {
			Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
			return true;
		    }
		}
	    }
	    break;

	// Plain download without auto-play, for the same downloadable, non-live items.
	case 12:
	    if (playlist != null) {
		AudioItem trackItem = playlist.getItem(position);
		if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
		    if (audioCacheService != null) {
			audioCacheService.download(trackItem.uri);
		    } else {
			Intent downloadIntent = new Intent("com.brisarix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			downloadIntent.putExtra("com.brisarix.extra.FROM_URI", trackItem.uri);
			downloadIntent.putExtra("com.brisarix.extra.AUTOPLAY", false);
			startService(downloadIntent);
		    }
		}
	    }
	    break;

	// Cancelling needs the bound cache service; with no binding nothing happens.
	case 13:
	    if (playlist != null) {
		if (audioCacheService != null) {
		    AudioItem trackItem = playlist.getItem(position);
		    if (trackItem != null) {
			audioCacheService.cancelDownload(trackItem.uri);
		    }
		}
	    }
	    break;

	default:
	    handled = false;
	}

	if (handled) {
	    return true;
	}

	return super.onContextItemSelected(item);
    }

    /**
     * Gives the manager a playlist built from the path with automatic expand, the saved shuffle
     * mode and repeat off, plus the resource array ids. It asks the manager to expand and save,
     * and the spinner runs until PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {

	Intent expandIntent = new Intent("com.brisarix.Radio234044.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio234044_PlaylistManager.class);
	Playlist autoMakePlaylist = null;
	Playlist.PlaylistBuilder autoBuilder = new Playlist.PlaylistBuilder(this);
	autoBuilder.path = "Radio234044/radio_playlist_804846_516441_234044";
	autoBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
	autoBuilder.shuffleMode = getPlaylistMode();
	autoBuilder.repeatMode = Playlist.RepeatMode.OFF;
	autoBuilder.id = getClass().getName();
	autoMakePlaylist = autoBuilder.build();

	// The playlist travels through the manager's static slot, not the intent, so it must be set
	// before startService.
	Radio234044_PlaylistManager.setCurrentPlaylist(autoMakePlaylist);
	expandIntent.putExtra("com.brisarix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio234044_track_files);
	expandIntent.putExtra("com.brisarix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio234044_track_titles);
	expandIntent.putExtra("com.brisarix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio234044_track_descriptions);
	expandIntent.putExtra("com.brisarix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio234044_track_types);
	expandIntent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", "Radio234044_playlist.json");
	expandIntent.putExtra("com.brisarix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	startService(expandIntent);
	startRefreshSpinner();
    }

    /**
     * Installs or updates the adapter, scrolls back to the saved row, then performs a pending
     * auto-play if the service is bound.
     */
    private void refreshList() {
	if (recyclerView == null) {
	    return;
	}

	// Set / update the custom list adapter on the player list.
	if (recyclerView.getAdapter() == null) {
	    recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio234044));
	} else {
	    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	    if (adapter != null) {
		adapter.setPlaylist(playlist);
	    }
	}

	// Restore previous scroll position.
	SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
	if (settings != null) {
		int listIndex = settings.getInt("listIndex", 0);
		if (layoutManager != null) {
		    layoutManager.scrollToPosition(listIndex);
		}
	}

	// Is this part of auto-play?
	if (playlist != null && audioService != null) {
	    boolean samePlaylist = false;
	    // The launch track plays only when the service is stopped, or paused on a different
	    // playlist, and it is consumed either way. Paused on this same list means nothing starts,
	    // but the index is still cleared.
	    if (autoPlayTrack >= 0) {
		samePlaylist = playlist.isSameAs(audioService.getPlaylist());
		if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
		    playTrack(autoPlayTrack);
		}
		autoPlayTrack = -1;
	    } else if(autoPlayPending) {
		samePlaylist = playlist.isSameAs(audioService.getPlaylist());
		if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
		    playTrack(0);
		}
	    } else {
		// Nothing pending, so the method returns without touching autoPlayPending.
		return;
	    }
	    autoPlayPending = false;
	}
    }

    /**
     * The saved PLAYLIST_MODE comes first, then the playlist's mode, then the service's, and
     * SEQUENTIAL last. valueOf throws on a saved name that is not a ShuffleMode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
	Playlist.ShuffleMode mode = null;
	SharedPreferences settings = getSharedPreferences("com.brisarix.AudioActivity", Context.MODE_PRIVATE);
	String savedMode = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
	if (savedMode != null) {
	    mode = Playlist.ShuffleMode.valueOf(savedMode);
	}
	if (mode == null) {
	    if (playlist != null) {
		mode = playlist.shuffleMode;
	    } else if (audioService != null) {
		mode = audioService.getShuffleMode();
	    } else {
		mode = Playlist.ShuffleMode.SEQUENTIAL;
	    }
	}

	return mode;
    }

    /**
     * Applies the mode to both the screen's and the service's playlist and stores it, so later
     * getPlaylistMode calls and rebuilt playlists use it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
	if (playlist != null) {
	    playlist.shuffleMode = mode;
	}
	Playlist serviceList = null;
	if (audioService != null) {
	    serviceList = audioService.getPlaylist();
	}
	if (serviceList != null) {
	    serviceList.shuffleMode = mode;
	}

	SharedPreferences settings = getSharedPreferences("com.brisarix.AudioActivity", Context.MODE_PRIVATE);
	if (settings != null) {
	    SharedPreferences.Editor prefsEditor = settings.edit();
	    if (prefsEditor != null) {
		prefsEditor.putString("PLAYLIST_MODE", mode.name());
		prefsEditor.commit();
	    }
	}

	if (toastMessage != null && toastMessage.length() > 0) {
	    showToast(toastMessage);
	}
    }

    /**
     * The service gets the mode through setRepeatMode, the screen's playlist through its field,
     * and the preference stores the name.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {

	if (audioService != null) {
	    audioService.setRepeatMode(mode);
	}
	if (playlist != null) {
	    playlist.repeatMode = mode;
	}

	SharedPreferences settings = getSharedPreferences("com.brisarix.AudioActivity", Context.MODE_PRIVATE);
	if (settings != null) {
	    SharedPreferences.Editor prefsEditor = settings.edit();
	    if (prefsEditor != null) {
		prefsEditor.putString("REPEAT_MODE", mode.name());
		prefsEditor.commit();
	    }
	}

	if (toastMessage != null && toastMessage.length() > 0) {
	    showToast(toastMessage);
	}
    }

    /**
     * Stores the first fully visible row, or 0 when none is, which refreshList scrolls back to,
     * along with the playlist's playback state and current index.
     */
    private void savePreferences() {
	if (layoutManager != null) {
	    int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
	    if (firstVisiblePosition == RecyclerView.NO_POSITION) {
		firstVisiblePosition = 0;
	    }
	    SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
	    if (settings != null) {
		SharedPreferences.Editor prefsEditor = settings.edit();
		if (prefsEditor != null) {
		    prefsEditor.putInt("listIndex", firstVisiblePosition);

		    if (playlist != null) {
			prefsEditor.putString("playerState", playlist.playbackState.name());
			prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
		    }

		    prefsEditor.commit();
		}
	    }
	}
    }

    /**
     * With no refresh item yet, the request is remembered in progressActive and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
	if (refreshMenuItem != null) {
	    android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
	    progressActive = false;
	} else {
	    progressActive = true;
	}
    }

    private void stopRefreshSpinner() {
	if (refreshMenuItem != null) {
	    android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
	}
	progressActive = false;
    }

    /**
     * Codes 1 to 3 map to ringtone, notification and alarm, and a grant sets the sound for the
     * stored track index. Pending state is cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	switch (requestCode) {

	case 1:
	case 2:
	case 3:
    	    if (grantResults.length > 0
		&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

		switch (requestCode) {
		case 1:
		    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
		    break;

		case 2:
		    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
		    break;

		case 3:
		    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
		    break;
		}
    	    }
    	    break;
    
	default:
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	}
	pendingRequestCode = -1;
	pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
	super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
	super.onDelayedAdLoad();

	AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A -1 background keeps the controls' background. The text color goes to applyToolbarColor,
     * where -1 means read it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	if (backgroundColor != -1) {
	    toolbarColor = backgroundColor;
	    int colorToUse = backgroundColor;

	    LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
	    if (controls != null) {
		controls.setBackgroundColor(colorToUse);
	    }
	}
	applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True only when the service holds a playlist that isSameAs this screen's. UI syncing and
     * audio broadcasts are skipped otherwise.
     */
    private boolean isPlaybackActive() {
	return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Sets title, time and buttons from the service. While playing, it schedules progressRunnable
     * a second later, and progressRunnable keeps reposting itself while playback continues.
     */
    private void syncPlaybackUi() {
	if (audioService == null || !isPlaybackActive()) {
	    return;
	}

	if (audioService.hasCurrentTrack()) {
	    // Set track title:
	    if (trackTitleView == null) {
		setTrackTitle(audioService.getNowPlayingText());
	    }
	    // Set progress:
	    int seekPosition = audioService.getPosition();
	    // A position of -1 shows 0:00.
	    setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
	    if (audioService.isPlaying() && currentTimeView != null) {
		currentTimeView.postDelayed(progressRunnable, 1000);
	    }
	} else {
	    setTimeText("0:00");
	}

	updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Each run updates the time, and the seek bar if cached, then reposts itself one second later
     * only while the service reports playing.
     */
    private Runnable progressRunnable = new Runnable() {
	    public void run() {
		if (audioService == null) {
		    return;
		}

		int seekPosition;

		if (seekBar != null) {
		    seekPosition = audioService.getPosition();
		    if (seekPosition != -1) {
			seekBar.setProgress(seekPosition);
			setTimeText(TimeFormatter.format(seekPosition));
		    } else {
			seekBar.setProgress(seekPosition);
			setTimeText("0:00");
		    }
		    if (audioService.isPlaying()) {
			seekBar.postDelayed(progressRunnable, 1000);
		    }
		    
		} else {
		    seekPosition = audioService.getPosition();
		    if (seekPosition != -1) {
			setTimeText(TimeFormatter.format(seekPosition));
		    } else {
			setTimeText("0:00");
		    }
		    if (audioService.isPlaying()) {
			currentTimeView.postDelayed(progressRunnable, 1000);
		    }
		}
	    }
    };

    /**
     * Records the text in statusText even when no view exists, so it is saved and restored.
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

    private void setTimeText(String title) {
	if (currentTimeView == null) {
	    currentTimeView = (TextView) findViewById(R.id.time_current);
	}
	if (currentTimeView != null) {
	    currentTimeView.setText(title);
	}
    }

    /**
     * Pause shows only when playing and the service holds this playlist; otherwise play shows, so
     * one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
	boolean isActive = playing && isPlaybackActive();

	if (playButton == null) {
	    playButton = (ImageButton) findViewById(R.id.play);
	}
	if (playButton != null) {
	    if (isActive) {
		playButton.setVisibility(View.GONE);
	    } else {
		playButton.setVisibility(View.VISIBLE);
	    }
	}

	if (pauseButton == null) {
	    pauseButton = (ImageButton) findViewById(R.id.pause);
	}
	if (pauseButton != null) {
	    if (isActive) {
		pauseButton.setVisibility(View.VISIBLE);
	    } else {
		pauseButton.setVisibility(View.GONE);
	    }
	}
    }

    /**
     * Sets the playlist's current index, looks the item up through the adapter and returns quietly
     * if that position has none. Otherwise it gives the playlist to the service and sends a play
     * intent for the index.
     */
    private void playTrack(int trackIdx) {
	if (playlist != null) {
	    playlist.setCurrentIndex(trackIdx);
	}

	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	AudioItem item = (adapter != null ? adapter.getItem(trackIdx) : null);
	if (item == null) {
	    return;
	}

	if (audioService != null) {
	    audioService.setPlaylist(playlist);
	    audioService.playerType = 3;
	    audioService.setAutoStart(false);
	    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    intent.putExtra("com.brisarix.extra.TRACK_INDEX", trackIdx);
	    startService(intent);
	    // Nulled so the next syncPlaybackUi takes the new track's title from the service.
	    trackTitleView = null;

	    // If not yet bound, the play intent is also used to bind, and onServiceConnected then
	    // syncs the UI.
	    if (!serviceBound) {
		serviceBinding = true;
		bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
	    } else {
		syncPlaybackUi();
	    }
	}
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newList) {
	// Keeps the service's now-playing item selected in the new list. It tries the service list's
	// current index if that still names the current item, else searches by item, then by uri.
	// Example: the current item, found at 2 in the new list by uri, becomes index 2.
	if (audioService == null || newList == null) {
	    return;
	}
	Playlist serviceList = audioService.getPlaylist();
	if (serviceList != null) {
	    Playlist.prepare();

	    // When the service already holds this screen's playlist object, no index mapping is done.
	    // An unrelated service playlist (not isSameAs) makes the method return without replacing
	    // it.
	    if (!serviceList.equals(playlist)) {
		if (!serviceList.isSameAs(newList)) {
		    return;
		}

		// Find the now-playing item in the new playlist:
		int newIndex = serviceList.getCurrentIndex();
		if (newIndex == -1 || !AudioItem.areSame(serviceList.getItem(newIndex), audioService.getCurrentItem())) {
		    AudioItem item = audioService.getCurrentItem();
		    if (item != null) {
			newIndex = newList.indexOf(item);
			if (newIndex == -1) {
			    newIndex = newList.indexOfUri(item.uri);
			}
		    } else {
			newIndex = -1;
		    }
		}

		if (newList.isValidIndex(newIndex)) {
		    newList.setCurrentIndex(newIndex);
		}
	    }
	    // The new list takes over the service's playback state before it is handed over.
	    newList.playbackState = audioService.getPlaybackState();
	}
	audioService.setPlaylist(newList);
	audioService.playerType = 3;
    }

    /**
     * Handles audio service broadcasts only while the service holds this screen's playlist. State
     * changes update buttons, time, title and blinking, then resync the cache and redraw the list.
     */
    public class AudioServiceReceiver
	    extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();

	    if (!isPlaybackActive()) {
		return;
	    }

	    if ("com.brisarix.broadcast.STATE_CHANGED".equals(action)) {
		String stateName = intent.getStringExtra("com.brisarix.extra.STATE");
		intent.getIntExtra("com.brisarix.extra.PLAYER_TYPE", 0);

		// valueOf throws if the state extra is missing or not a PlaybackState name.
		AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
		switch (state) {
		case Preparing:
		    if (audioService != null) {
			setTrackTitle(audioService.getNowPlayingText());
		    }
		    updatePlayPauseButtons(true);
		    if (blinkHandler != null && currentTimeView != null) {
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		    }

		    if (seekBar != null) {
			seekBar.setProgress(0);
		    }
		    setTimeText("0:00");
		    break;

		case Playing:
		    syncPlaybackUi();

		    updatePlayPauseButtons(true);

		    if (blinkHandler != null && currentTimeView != null) {
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		    }
		    break;

		// Blinking starts only on pause; every other state stops it and forces the label visible.
		case Paused:
		    updatePlayPauseButtons(false);
		    if (blinkHandler != null) {
			blinkHandler.start();
		    }
		    break;

		// Resets progress, stops blinking, and blanks the title unless it already reads no_track.
		case Stopped:

		    if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		    }
		    if (seekBar != null) {
			seekBar.setProgress(0);
		    }
		    setTimeText("0:00");

		    updatePlayPauseButtons(false);

		    if (blinkHandler != null && currentTimeView != null) {
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		    }

		    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
			setTrackTitle("");
		    }
		    break;

		default:
		    break;
		}

		syncCache();
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
		    adapter.notifyDataSetChanged();
		}
	    
	    } else if ("com.brisarix.broadcast.POSITION_CHANGED".equals(action)) {
		// Moves the seek bar when cached and always updates the time text.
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

		// Empty text becomes no_track. Real text is blanked while the service is stopped, unless
		// the title already reads no_track.
		if (text == null || text.length() == 0) {
		    text = getString(R.string.no_track);
		} else {

		    // Don't show title for stopped player.
		    if (audioService != null) {

			if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
			    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
				text = "";
			    }
			}
		    }
		}
		setTrackTitle(text);

	    } else if ("com.brisarix.broadcast.TRACK_CHANGED".equals(action)) {

	    } else if ("com.brisarix.broadcast.ERROR".equals(action)) {
		String error = intent.getStringExtra("com.brisarix.extra.ERROR_MESSAGE");
		if (error != null) {
		    setTrackTitle(error);
		}
	    }
	}
    }

    public class AudioCacheServiceReceiver
	    extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
    }

    public class SetRingtoneReceiver
	    extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();

	    if ("com.brisarix.SetRingtoneService.RINGTONE_SET".equals(action)) {

	    } else if ("com.brisarix.SetRingtoneService.ERROR".equals(action)) {

	    }
	}
    }

    /**
     * LOADED and EXPANDED take the manager's current playlist, reset repeat to off, apply the
     * saved shuffle mode, sync it into the service and refresh the list. NOT_LOADED starts an
     * expand instead.
     */
    public class PlaylistManagerReceiver
	    extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    Playlist serviceList;
	    boolean adoptPlaylist = false;
	    Playlist.RepeatMode mode;
	    Playlist.ShuffleMode playlistMode;
	    Playlist currentPlaylist;

	    if ("com.brisarix.Radio234044.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

		// Decided before playlist is replaced. The service adopts the new list if it has none, or
		// if it holds the old version of this screen's list.
		if (audioService != null) {
		    serviceList = audioService.getPlaylist();
		    if (serviceList != null) {
			if (serviceList.isSameAs(playlist)) {
			    adoptPlaylist = true;
			}
		    } else {
			adoptPlaylist = true;
		    }
		}
		mode = Playlist.RepeatMode.OFF;
		playlistMode = getPlaylistMode();
		currentPlaylist = Radio234044_PlaylistManager.getCurrentPlaylist();
		if (currentPlaylist != null) {
		    playlist = currentPlaylist;
		    playlist.repeatMode = mode;
		    playlist.shuffleMode = playlistMode;

		    // Hand the new playlist to the service, keeping the current track.
		    syncServicePlaylist(playlist);

		    refreshList();
		    // A freshly loaded list is saved back. The expanded branch skips this because its
		    // expand request already asked the manager to save.
		    savePlaylist();

		    // adoptPlaylist can only be true when audioService was non-null above.
		    if (adoptPlaylist) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		    }

		    // Resume UI state:
		    syncPlaybackUi();

		    if (audioService != null && isPlaybackActive()) {
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
			    if (blinkHandler != null) {blinkHandler.start();}
			}
		    }
		}
	    
	    } else if ("com.brisarix.Radio234044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		expandPlaylist();

	    } else if ("com.brisarix.Radio234044.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		// Nothing to do

	    }else if ("com.brisarix.Radio234044.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
		if (audioService != null) {
		    serviceList = audioService.getPlaylist();
		    if (serviceList != null) {
			if (serviceList.isSameAs(playlist)) {
			    adoptPlaylist = true;
			}
		    } else {
			adoptPlaylist = true;
		    }
		}
		mode = Playlist.RepeatMode.OFF;
		playlistMode = getPlaylistMode();
		currentPlaylist = Radio234044_PlaylistManager.getCurrentPlaylist();
		if (currentPlaylist != null) {
		    playlist = currentPlaylist;
		    playlist.repeatMode = mode;
		    playlist.shuffleMode = playlistMode;

		    // Hand the new playlist to the service, keeping the current track.
		    syncServicePlaylist(playlist);

		    refreshList();

		    if (adoptPlaylist) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		    }
		}

		// The spinner stops even when the manager has no playlist to hand over.
		stopRefreshSpinner();

	    } else if ("com.brisarix.Radio234044.PlaylistManager.broadcast.ERROR".equals(action)) {
		String statusName = intent.getStringExtra("com.brisarix.PlaylistManager.extra.STATUS");
		if (statusName != null) {
		    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
		    switch (status) {

		    // Only expand errors stop the spinner; load and save errors change nothing here.
		    case ERROR_EXPANDING:
			stopRefreshSpinner();
			break;

		    case ERROR_LOADING:
		    case ERROR_SAVING:
			break;

		    default:
			break;
		    }
		}
	    }
	}
    }

    /**
     * Background pass that checks each cached playlist item against disk and the service. Vanished
     * downloads are unmarked, DOWNLOADED entries are confirmed or reset, queued items are re-sent
     * when auto download is on, and stale playing states are stopped. It returns whether anything
     * changed, so onPostExecute can redraw.
     */
    final class CacheSyncTask
	    extends AsyncTask {
	/**
	 * Set by syncCache before execute; the pass reads the playlist and both services through it.
	 */
	Radio234044 activity;

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final Object doInBackground(Object[] args) {
	    boolean updateCache = false;

	    Playlist currentList = activity.playlist;
	    if (currentList != null && activity.audioCacheService != null) {
		boolean cacheEnabled = CachePreferences.isCacheEnabled();
		boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

		// Verify and fix cache list.
		updateCache = false;
		if (activity.audioService != null) {
		    boolean playlistIsLoaded = activity.playlist.isSameAs(activity.audioService.getPlaylist());
		    // When the service holds another list, the empty item is compared instead, so no row
		    // counts as current.
		    AudioItem currentItem = playlistIsLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
		    int maxIndex = activity.playlist.size();
		    CacheItem.CacheState state;
		    for (int idx = 0; idx < maxIndex; idx++) {
			// Checked per row, so syncCache or onStop can stop a long pass early.
			if (isCancelled()) {
			    // Task was cancelled.
			    break;
			}

			AudioItem item = activity.playlist.getItem(idx);
			if (item == null) {
			    continue;
			}

			String cachePath = item.uri;
			boolean itemIsCurrent = item.matches(currentItem);

			// If item was downloaded on disk, verify that it still exists.
			if (activity.audioCacheService.containsItem(cachePath)) {
			    CacheItem cacheItem = activity.audioCacheService.getItem(cachePath);
			    // Flag set but file missing, or caching disabled, clears the flag. A DOWNLOADED
			    // state without the flag sets the flag if the file exists, else resets the state
			    // to NONE.
			    if (cacheItem.downloaded) {
				boolean fileValid = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
				if (!fileValid) {
				    activity.audioCacheService.setDownloaded(cachePath, false);
				    updateCache = true;
				}
			    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
				boolean fileValid = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
				if (!fileValid) {
				    activity.audioCacheService.setItemStatus(cachePath, CacheItem.CacheState.NONE);
				} else {
				    activity.audioCacheService.setDownloaded(cachePath, true);
				}
				updateCache = true;
			    }

			    // Queued items are handed to the downloader again when auto download is on.
			    state = cacheItem.state;
			    if (autoDownload && state == CacheItem.CacheState.QUEUED) {
				if (item.isDownloadable() && !item.type.isLiveStream()) {
				    activity.audioCacheService.download(item.uri);
				}
			    } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
				// Only the current item may stay in a playing state.
				if (!playlistIsLoaded || !itemIsCurrent) {
				    activity.audioCacheService.setItemStatus(cachePath, CacheItem.CacheState.STOPPED);
				    updateCache = true;
				}
			    }
			} 

			// Update the status of the current item from the audio service.
			if (playlistIsLoaded && itemIsCurrent) {
			    if (activity.audioService.isPlaying()) {
				if (activity.audioService.isStreaming()) {
				    activity.audioCacheService.setItemStatus(cachePath, CacheItem.CacheState.STREAMING);
				} else {
				    activity.audioCacheService.setItemStatus(cachePath, CacheItem.CacheState.PLAYING);
				}
				updateCache = true;
			    } else if (activity.audioService.isPaused()) {
				activity.audioCacheService.setItemStatus(cachePath, CacheItem.CacheState.PAUSED);
				updateCache = true;
			    }
			}
		    }

		} else {
		    // Without the service only the on-disk checks run, and no playing states are touched.
		    int maxIndex = activity.playlist.size();
		    for (int idx = 0; idx < maxIndex; idx++) {
			if (isCancelled()) {
			    // Task was cancelled.
			    break;
			}

			AudioItem item = activity.playlist.getItem(idx);
			if (item == null) {
			    continue;
			}

			String cachePath = item.uri;
			if (activity.audioCacheService.containsItem(cachePath)) {
			    CacheItem cacheItem = activity.audioCacheService.getItem(cachePath);
			    if (cacheItem.downloaded) {
				boolean fileValid = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
				if (!fileValid) {
				    activity.audioCacheService.setDownloaded(cachePath, false);
				    updateCache = true;
				}
			    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
				boolean fileValid = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
				if (!fileValid) {
				    activity.audioCacheService.setItemStatus(cachePath, CacheItem.CacheState.NONE);
				} else {
				    activity.audioCacheService.setDownloaded(cachePath, true);
				}
				updateCache = true;
			    }
			}
		    }
		}

	    } else if (activity.playlist != null) {
		AudioCacheService cacheService = activity.audioCacheService;
	    }

	    return new Boolean(updateCache);
	}

	@Override
	protected final void onPostExecute(Object result) {
	    Boolean updateAdapter = (Boolean) result;
 
	    // A cancelled task leaves the list as it is.
	    if (!isCancelled() && updateAdapter && activity.recyclerView != null) {
		RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
		if (adapter != null) {
		    adapter.notifyDataSetChanged();
		}
	    }
	}
    }

    /**
     * Resolves the cache file name to a path through the cache service. An empty name or an
     * unbound service counts as missing.
     */
    private boolean isCachedFileAvailable(String path) {
	return audioCacheService != null && path != null && path.length() > 0
	    && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * As with expandPlaylist, the playlist goes through the manager's static slot before the SAVE
     * intent is sent.
     */
    private void savePlaylist() {
	Intent saveIntent = new Intent("com.brisarix.Radio234044.PlaylistManager.action.SAVE", null, this, Radio234044_PlaylistManager.class);
	saveIntent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", "Radio234044_playlist.json");
	Radio234044_PlaylistManager.setCurrentPlaylist(playlist);
	startService(saveIntent);
    }

    /**
     * Stores the request, then sets the sound immediately if storage write permission is held.
     * Otherwise it asks for permission, showing an explanation dialog first when the system
     * advises one. Pending state stays set across a request and is cleared here only after a
     * direct set.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIdx) {

    	// Request external storage permission if needed.
    	pendingRequestCode = requestCode;
    	pendingTrackIndex = trackIdx;
    	switch (requestCode) {

	case 1:
	    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
		!= PackageManager.PERMISSION_GRANTED) {

		if (ActivityCompat.shouldShowRequestPermissionRationale(
		        this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

		    showConfirmDialog(getString(R.string.file_save_permission_request),
			    new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				    switch (which) {
				    case DialogInterface.BUTTON_POSITIVE:
					// Uses the stored code, since this dialog callback runs after the method has
					// returned.
					ActivityCompat.requestPermissions(Radio234044.this,
					    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					    pendingRequestCode);
					break;

				    case DialogInterface.BUTTON_NEGATIVE:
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

		} else {
		    ActivityCompat.requestPermissions(this,
			new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		    	requestCode);
		}
		// Returns with the request still pending for onRequestPermissionsResult.
		return;
	    }
	    setRingtone(trackIdx, RingtoneManager.TYPE_RINGTONE);
	    break;
	// Same flow as the ringtone case, for notification sounds.
	case 2:
	    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
		!= PackageManager.PERMISSION_GRANTED) {

		if (ActivityCompat.shouldShowRequestPermissionRationale(
		        this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

		    showConfirmDialog(getString(R.string.file_save_permission_request),
			    new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				    switch (which) {
				    case DialogInterface.BUTTON_POSITIVE:
					ActivityCompat.requestPermissions(Radio234044.this,
					    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					    pendingRequestCode);
					break;

				    case DialogInterface.BUTTON_NEGATIVE:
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

		} else {
		    ActivityCompat.requestPermissions(this,
			new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		    	requestCode);
		}
		return;
	    }
	    setRingtone(trackIdx, RingtoneManager.TYPE_NOTIFICATION);
	    break;
	// Same flow again, for alarm sounds.
	case 3:
	    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
		!= PackageManager.PERMISSION_GRANTED) {

		if (ActivityCompat.shouldShowRequestPermissionRationale(
		        this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

		    showConfirmDialog(getString(R.string.file_save_permission_request),
			    new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				    switch (which) {
				    case DialogInterface.BUTTON_POSITIVE:
					ActivityCompat.requestPermissions(Radio234044.this,
					    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					    pendingRequestCode);
					break;

				    case DialogInterface.BUTTON_NEGATIVE:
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

		} else {
		    ActivityCompat.requestPermissions(this,
			new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		    	requestCode);
		}
		return;
	    }
	    setRingtone(trackIdx, RingtoneManager.TYPE_ALARM);
	    break;

	}
	pendingRequestCode = -1;
	pendingTrackIndex = -1;
	}

    /**
     * Code 50 is the write-settings screen. With the grant, the stored request restarts through
     * the storage permission step; without it, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
	switch (requestCode) {
	case 50:
	    if (canWriteSettings()) {
		if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
		    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
		}

	    } else {
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	    }
	    break;

	default:
	    break;
	}
	super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * After the user confirms, opens the system write-settings screen for this package. The result
     * comes back to onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int idx) {

	pendingRequestCode = requestCode;
	pendingTrackIndex = idx;
	showConfirmDialog(getString(R.string.write_settings_permission_request),
		    new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    switch (which) {
			    case DialogInterface.BUTTON_POSITIVE:
				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				intent.setData(Uri.parse("package:com.brisarix"));
				startActivityForResult(intent, 50);
				break;

			    case DialogInterface.BUTTON_NEGATIVE:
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
     * Below API 23 no such grant exists, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    return Settings.System.canWrite(this);
	}
	return true;
    }

    /**
     * Both buttons share one click handler, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler) {
	Dialog alert = new android.support.v7.app.AlertDialog.Builder(this)
	    .setMessage(text)
	    .setPositiveButton(android.R.string.ok, clickHandler)
	    .setNegativeButton(android.R.string.cancel, clickHandler)
	    .setOnCancelListener(cancelHandler)
	    .create();
	alert.show();
    }

    /**
     * Requires mounted external storage, a valid index, an item that is not a live stream, and a
     * phone when setting a ringtone. It then hands item, folder and type to SetRingtoneService;
     * each failed check shows a toast instead.
     */
    private void setRingtone(int arrayIdx, int typeCode) {
	if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	    Toast.makeText(
		this,
		getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(typeCode)),
		Toast.LENGTH_LONG)
		.show();
	    return;
	}

	if (playlist != null) {
	    AudioItem item = null;
	    if (playlist.isValidIndex(arrayIdx)) {
		item = playlist.getItem(arrayIdx);
	    }
	    if (item != null) {

		// Live streams can't be set as a sound.
		if (item.type.isLiveStream()) {
		    Toast.makeText(
			this,
			getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(typeCode)),
			Toast.LENGTH_LONG)
			.show();
		    return;
		}

		// Check for phone.
		if (!hasPhone() && typeCode == RingtoneManager.TYPE_RINGTONE) {
		    Toast.makeText(
			this,
			R.string.unable_to_set_ringtone_on_wifi,
			Toast.LENGTH_LONG)
			.show();
		    return;
		}

		Intent serviceIntent = new Intent(this, SetRingtoneService.class);
		serviceIntent.putExtra("com.brisarix.SetRingtoneService.AUDIO_ITEM", item);
		serviceIntent.putExtra("com.brisarix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		serviceIntent.putExtra("com.brisarix.SetRingtoneService.RINGTONE_TYPE", typeCode);
		startService(serviceIntent);

	    } else {
		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	    }

	} else {
	    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}
    }

    /**
     * A missing telephony service counts as having a phone; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasPhone() {
	final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Throws for any type other than the three RingtoneManager types handled here.
     */
    private String getRingtoneTypeName(int typeCode) {

	int id = 0;
	switch (typeCode) {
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
	    throw new IllegalArgumentException("Invalid type: " + typeCode);
	}
	return getString(id);
    }

    /**
     * -1 means read the toolbar theme's text color; if the theme attribute resolves to 0, the
     * previous color stays. The alt color takes the theme's accent when a theme exists, and the
     * play, pause, stop, title and time views are tinted with the main color.
     */
    private void applyToolbarColor(int textColor) {
	if (textColor == -1) {
	    int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
	    if (theme != 0) {
		toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, theme));
	    }
	} else {
	    toolbarTextColor = textColor;
	}

	toolbarTextColorAlt = toolbarTextColor;
	int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
	if (theme != 0) {
	    toolbarTextColorAlt = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, theme), toolbarTextColor);
	}

	// Tint player controls to match toolbar text.
	ImageView view = (ImageView) findViewById(R.id.play);
	if (view != null) {
	    view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
	}
	view = (ImageView) findViewById(R.id.pause);
	if (view != null) {
	    view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
	}

	TextView titleView = (TextView) findViewById(R.id.track_title);
	if (titleView != null) {
	    titleView.setTextColor(toolbarTextColor);
	}
	titleView = (TextView) findViewById(R.id.time_current);
	if (titleView != null) {
	    titleView.setTextColor(toolbarTextColor);
	}
	view = (ImageView) findViewById(R.id.stop);
	if (view != null) {
	    view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
	}
    }

    /**
     * Returns "radio_event": "Radio" lowercased plus "_event".
     */
    private static String getAnalyticsEventName() {
	return ("Radio").toLowerCase() + "_event";
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
	if (text == null || text.length() <= 0) {
	    return;
	}
	if (toast == null) {
	    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	}
	if (toast != null) {
	    toast.setText(text);
	    toast.show();
	}
    }

    /**
     * With a title, appends artist, album and year in parentheses, comma-separated and skipping
     * empty parts, then the uri if shareable; without a title, uses the uri alone. Examples: Song,
     * Artist, 2001 gives "Song (Artist, 2001)", and Song with only album Best gives "Song (Best)".
     * The result is wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {

	String artist = "";
	String title = ""; 
	String year = "";
	String album = "";

	String nowPlaying = "";

	if (item != null) {

	    title = item.title;

	    // If the item has a title, add artist name, album and year.
	    if (title != null && title.length() > 0) {

		artist = item.artist;
		album = item.album;
		year = item.year;

		boolean hasArtist = false;
		boolean hasAlbum = false;
		boolean hasYear = false;

		if (artist != null && artist.length() > 0) {
		    hasArtist = true;
		}
		if (album != null && album.length() > 0) {
		    hasAlbum = true;
		}
		if (year != null && year.length() > 0) {
		    hasYear = true;
		}

		if (hasArtist || hasAlbum || hasYear) {
		    nowPlaying = title + " (";

		    if (hasArtist) {
			nowPlaying += artist;

			if (hasAlbum) {
			    nowPlaying += ", " + album;
			}
			if (hasYear) {
			    nowPlaying += ", " + year;
			}

		    } else {
			if (hasAlbum) {
			    nowPlaying += album;
			    if (hasYear) {
				nowPlaying += ", " + year;
			    }
			} else if (hasYear) {
			    nowPlaying += year;
			}
		    }
		    title = nowPlaying + ")";
		}
		nowPlaying = title;
		if (item.shouldShareUri()) {
		    if (nowPlaying.length() > 0) {
			nowPlaying += " ";
		    }
		    nowPlaying += item.uri;
		}

	    } else {
		if (item.uri != null && item.uri.length() > 0) {
		    nowPlaying += item.uri;
		}
	    }
	}

	nowPlaying = getString(R.string.listening_to, nowPlaying);

	return nowPlaying;
    }

    /**
     * Static forwarder to showTrackInfo for the same screen.
     */
    static void access$3100(Radio234044 radio, AudioItem item, StreamStats stats) {
	radio.showTrackInfo(item, stats);
    }

    /**
     * Clears the pending lookup at once, then on the UI handler removes dialog 3, fills the fields
     * and shows dialog 2. Non-empty stats put the song title under the item title and build the
     * shoutcast block: status, current and unique listeners, peak, maximum and bitrate, one per
     * line.
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats) {

	trackInfoTask = null;
	gettingTrackInfo = null;
	if (handler != null) {
	    handler.post(new Runnable() { public void run() {
		    Radio234044.this.removeDialog(3);

		    String shoutcast;
		    // Compared by reference with StreamStats.empty(), the value passed when no fetch was
		    // made.
		    if (stats != null && stats != StreamStats.empty()) {
			String separator = System.getProperty("line.separator");

			// Example: item "Station" and song "Tune" give "Station", two line separators, then
			// "Tune"; an empty song title leaves just "Station".
			trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + separator + separator + stats.getSongTitle() : item.title; 

			shoutcast = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
			shoutcast += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + separator;
			shoutcast += getString(R.string.metadata_peak_listeners, stats.peakListeners) + separator;
			shoutcast += getString(R.string.metadata_max_listeners, stats.maxListeners) + separator;
			shoutcast += getString(R.string.metadata_bitrate, stats.bitrate);

		    } else {
			trackInfoTitle = item.title; 

			shoutcast = "";
		    }
		    trackInfoShoutcast = shoutcast;
		    // Artist, album and year are cleared because stream stats carry none.
		    trackInfoArtist = "";
		    trackInfoAlbum = "";
		    trackInfoYear = "";
		    trackInfoDescription = item.description;
		    trackInfoScrollY = 0;
		    showingTrackInfo = true;

		    Radio234044.this.showDialog(2);
		    Radio234044.this.isNewTrack(item.uri);
		}});
	}
    }

    /**
     * False for a null uri or one equal to lastBadHtml; onPrepareDialog then skips the metadata
     * fetch.
     */
    private boolean isNewTrack(String trackId) {

	return trackId != null && !trackId.equals(lastBadHtml);
    }
}
