/*
 * Drives a radio screen that lists stream tracks and controls playback through a bound
 * AudioService, while a bound AudioCacheService keeps per-item download and cache state. The
 * playlist is built from string-array resources or, when expandable, obtained from
 * Radio234038_PlaylistManager, which loads, expands and saves a JSON file and answers by local
 * broadcast. onStart binds both services and registers three receivers, and onStop undoes this and
 * saves the list. The playlist field, the audioService reference and the autoplay flags are shared
 * by the service connection, the receivers and refreshPlaylistView. Whichever of these first has
 * both a playlist and a service consumes a pending autoplay.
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
 * The activity is its own click listener and its own track-click and track-menu listener:
 * refreshPlaylistView passes this to the PlaylistAdapter for both roles, so row taps arrive in
 * onTrackClick and long-press menus in onCreateTrackMenu and onContextItemSelected.
 */
@SuppressWarnings("CheckResult")
public class Radio234038 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

	/**
	 * Static, so one instance is shared by every instance of this activity; it is read only by
	 * isParentReachable with the "material" key.
	 */
	private static AndromoActivity.AndromoPreferences themeHelper = new AndromoActivity.AndromoPreferences();

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing so it can be
	 * saved in instance state; the stop handlers compare it with the no_track string to decide
	 * whether to blank the title.
	 */
	private String statusText;
	/**
	 * Set true when the framework asks to retain a non-configuration instance and reset to false
	 * in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True only on a fresh launch that did not come from a notification; once a service and a
	 * playlist are both present it may start track 0 and is then cleared, so it fires at most
	 * once.
	 */
	private boolean autoPlayPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
	 * is expandable and survives recreation through the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a request to show refresh progress made before the menu item existed;
	 * onCreateOptionsMenu replays it and updateRefreshAction or hideRefreshAction clears it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Result of Playlist.isExpandable over the track type and file arrays; it chooses between
	 * loading through the playlist manager and building from resources, and also gates the save in
	 * onStop and the ad refresh in onRestart.
	 */
	private boolean playlistExpandable;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView playlistView;
	private Playlist playlist;
	/**
	 * Null until the options menu is created with needRefreshAction set, and set back to null when
	 * the refresh item is removed.
	 */
	private MenuItem refreshMenuItem;

	private static boolean enabledFlag = true;

	// progress bar and associated
	private Playlist.PlaylistLoader pendingLoader;
	/**
	 * Looked up lazily by setCurrentTime; the blink timer toggles its visibility and the progress
	 * runnable posts itself on it when there is no seek bar.
	 */
	private TextView currentTimeView;
	/**
	 * Cached by setTrackTitle; playTrack and onStop null it, and updatePlaybackState only rewrites
	 * the title while it is null, so nulling it forces a fresh title on the next update.
	 */
	private TextView trackTitleView;
	/**
	 * Found only when a Stopped broadcast arrives and cleared in onStop; while it is null,
	 * position updates change only the time text.
	 */
	private SeekBar seekBar;

	/**
	 * One Toast is reused so that a new message replaces the shown text instead of queueing
	 * another toast.
	 */
	private Toast toast = null;

	/**
	 * Track index requested by the launching intent's "AutoPlayTrack" extra; -1 means none, and it
	 * takes precedence over autoPlayPending.
	 */
	private int autoPlayTrack = -1;
	private int toolbarColor;
	/**
	 * Overwritten by applyThemeColors from the toolbar theme or from the swatch the parent
	 * reports.
	 */
	private int textColor = -536870913;
	private int secondaryTextColor = -536870913;
	/**
	 * Refreshed from PodcastPreferences each time onStart runs.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;

	/**
	 * With serviceBinding, guards against binding the player service twice: onStart and playTrack
	 * bind only when both are false, and onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * True between the cache service connecting and either disconnecting or being unbound in
	 * onStop.
	 */
	private boolean cacheBound;
	/**
	 * Feature switches for the track context menu; ringtone, notification and alarm entries are
	 * added only when their flag is set, while share starts enabled.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Controls whether the toolbar share action is kept and forced to show as an always-visible
	 * icon.
	 */
	private boolean showShareAction = true;

	/**
	 * Created along with the activity on the main thread, so runnables posted to it from metadata
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * At most one cache sync runs: syncCache cancels the previous task before starting a new one
	 * and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * In-process broadcast manager used to register and unregister the three receivers in onStart
	 * and onStop.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Inflated by onCreateDialog for the track info dialog and filled by onPrepareDialog from the
	 * trackInfo fields below.
	 */
	private View trackInfoView;
	/**
	 * Content of the track info dialog; every field is written to and restored from the saved
	 * instance state so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose information is being fetched; set from the context menu, read by onPrepareDialog
	 * to start the fetch, cleared when the result is shown or the fetch is cancelled, and
	 * parcelled in saved state.
	 */
	AudioItem gettingTrackInfo;
	BackgroundTask trackInfoTask;
	/**
	 * A URI equal to this value makes isNewTrackHtml return false, so the metadata fetch is
	 * skipped and the dialog shows empty stream stats instead.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is open; cleared by its OK and cancel handlers, and a true
	 * value forces a zero max age on the next playlist load.
	 */
	boolean showingTrackInfo;

	/**
	 * -1 until onCreate resolves it through StationNames; used for the fallback share text.
	 */
	int stationId = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Shuffle and repeat modes live in this named preferences file, while the list index, player
	 * state and current track keys go into the activity's own getPreferences file.
	 */
	private static final String PREFS_NAME = "com.brisarix.AudioActivity";
	private static final String CURRENT_TRACK_INDEX_KEY = "currentTrack";
	private static final String PLAYLIST_STATE_KEY = "playerState";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String LIST_INDEX_KEY = "listIndex";

	/**
	 * These codes serve as the requestPermissions request code and as the type stored in
	 * pendingRequestCode, so onRequestPermissionsResult can map a code back to a RingtoneManager
	 * sound type.
	 */
	private static final int REQUEST_CODE_RINGTONE = 1;
	private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Dialog ids for showDialog; the same ids select the branch in onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu group ids; each item's id carries the track index, so onContextItemSelected
	 * reads the group for the action and the id for the track. onCreateTrackMenu here adds groups
	 * 1, 2, 3, 4 and 6.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD = 11;
	private static final int MENU_GROUP_JUST_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY_TRACK = 14;
	private static final int MENU_GROUP_PLAY_BUTTON_STRIP = 15;
	private static final int MENU_GROUP_PAUSE_TRACK = 16;
	private static final int MENU_GROUP_STOP_TRACK = 17;
	private static final int MENU_GROUP_RESET_TRACK = 18;
	private static final int MENU_GROUP_DELETE = 19;

	/**
	 * Sound type and track index kept across the permission dialog and the settings round trip; -1
	 * means nothing is pending, and every exit path resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	// blinks the current time while playback is paused

	private boolean blinkVisible;
	/**
	 * Each tick shows the time if blinkVisible was true and hides it otherwise, then flips the
	 * flag, so the time alternates while paused; the Preparing, Playing and Stopped handlers stop
	 * it and force the view visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// connection to the playback service

	private ServiceConnection playerConnection = new ServiceConnection() {

		// Takes the service from the binder, refreshes the controls, resumes blinking if it is
		// paused on this playlist, reconciles the activity's playlist with the service's, consumes
		// any pending autoplay, and finally starts a cache sync.
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			final ServiceBinder binder = (ServiceBinder)service;
			// The reference may yield null, so every later use checks audioService and
			// updatePlaybackState returns early without a service.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			updatePlaybackState();

			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			// If we can find a playlist in the audio service, use it. Otherwise set
			// the audio service's playlist to the current one

			if (playlist != null && audioService != null) {
				final Playlist audioServiceList = audioService.getPlaylist();

				// A non-empty service list that matches this one is adopted so both sides share
				// one instance with its current index and state; an empty or missing service list
				// is replaced by ours. A non-empty, different service list is left in place.
				if (audioServiceList != null && audioServiceList.size() != 0) {
					if (playlist.isSameAs(audioServiceList)) {
						playlist = audioServiceList;
						// The same player type value 3 is sent as the PLAYER_TYPE extra by the
						// play paths and by onStart.
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						// set the adapter again since we are using a new copy of the playlist

						final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(audioServiceList);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// An explicit track index wins over the generic autoplay; returning here leaves
				// the cache sync below for a later call.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}

				if (autoPlayPending) {
					// Track 0 starts only when the service is idle or paused on another list, so
					// opening the screen does not interrupt a session already playing this
					// playlist.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}

			syncCache();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; the audioService reference is kept until onDestroy.
			serviceBound = false;
		}
	};

	// connection to the audio cache service

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			// Selects the shared cache file, folds the older per-activity cache file into it, then
			// syncs cache states against the playlist.
			final ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// select the cache file to be used for this activity
			audioCacheService.selectFile("audio_cache.dat");
			// merge the old cache file into the new one
			audioCacheService.mergeAndDelete("Radio234038_cache.dat");

			syncCache();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			// Clears the loader held for the cache service once that service goes away.
			pendingLoader = null;
		}
	};

	/**
	 * Cancelling with interruption makes the old task's loops stop at their next isCancelled check
	 * before a new task starts with this activity as owner.
	 */
	private void syncCache() {
		if (cacheTask != null)
			cacheTask.cancel(true);
		cacheTask = new CacheSyncTask();
		cacheTask.owner = this;
		cacheTask.execute();
	}

	/**
	 * Builds "title (album, artist, year)" using only non-empty parts, then appends the URI when
	 * the item allows sharing it. For title "Song", empty album, artist "Band" and year "1999" it
	 * gives "Song (Band, 1999)"; with no title it uses the URI alone, and with neither it formats
	 * an empty string.
	 */
	private String buildNowPlayingText(final AudioItem info) {
		String nowPlaying = "";

		if (info != null) {
			final String title = info.title;

			if (title != null && title.length() > 0) {
				final String album = info.album;
				final String artist = info.artist;
				final String year = info.year;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;

				nowPlaying = title;

				if (hasAlbum || hasArtist || hasYear) {
					nowPlaying += " (";

					if (hasAlbum) {
						nowPlaying += album;

						if (hasArtist) {
							nowPlaying += ", " + artist;
						}

						if (hasYear) {
							nowPlaying += ", " + year;
						}
					}
					else if (hasArtist) {
						nowPlaying += artist;

						if (hasYear) {
							nowPlaying += ", " + year;
						}
					}
					else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}

				if (info.shouldShareUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += info.uri;
				}
			}
			else {
				final String url = info.uri;

				if (url != null && url.length() > 0) {
					nowPlaying = info.uri;
				}
			}
		}

		// make a context-dependent "now playing" string with what we have

		return getString(R.string.listening_to, nowPlaying);
	}

	// check to see whether we have permission to write the file used
	// for a ringtone and if not, ask for it

	private void setSoundWithPermission(final int type, final int trackIndex) {
		// Stored before any prompt so the rationale dialog and onRequestPermissionsResult know
		// which sound to set for which track.
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;

		// With storage permission the sound is set at once; otherwise the rationale dialog runs
		// first when the system asks for one, and the permission is then requested with the sound
		// type as request code.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String prompt = getString(R.string.file_save_permission_request);

				showConfirmDialog(prompt, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode still holds the type passed in, so the
								// request code matches a case in onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Radio234038.this, new String[]{
										Manifest.permission.WRITE_EXTERNAL_STORAGE
								}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, type);
			}
		}
		else {
			// Maps the request code to a RingtoneManager type; any other code sets nothing, but
			// the pending values are still cleared.
			switch(type) {
				case REQUEST_CODE_RINGTONE:
					setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_CODE_NOTIFICATION_SOUND:
					setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_CODE_ALARM_SOUND:
					setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	// show information about a track (in this case, stream metadata)

	void showTrackInfo(final AudioItem info, final StreamStats stats) {
		// Receives the fetched metadata and stats; the task references are cleared first, and all
		// UI work is posted to the main-thread handler because the caller may run elsewhere.
		trackInfoTask = null;
		gettingTrackInfo = null;

		// show the data over multiple lines

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcastInfo = "";

					// StreamStats.empty() marks "no stream stats", so that case shows the plain
					// title with no stream section.
					if (stats != null && stats != StreamStats.empty()) {
						final String lineFeed = System.getProperty("line.separator");
						final String shoutcastTitle;

						// add the stream description below the title if there is one

						if (stats.getSongTitle().length() > 0) {
							// Puts the stream's song title two line breaks below the item title,
							// for example "Station" then a blank line then "Artist - Song".
							shoutcastTitle = info.title + lineFeed + lineFeed + stats.getSongTitle();
						}
						else {
							shoutcastTitle = info.title;
						}

						trackInfoTitle = shoutcastTitle;

						// status (online or offline), listeners (current, peak, max) and bitrate

						shoutcastInfo = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastInfo += lineFeed;
						shoutcastInfo += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
						shoutcastInfo += lineFeed;
						shoutcastInfo += getString(R.string.metadata_peak_listeners, stats.peakListeners);
						shoutcastInfo += lineFeed;
						shoutcastInfo += getString(R.string.metadata_max_listeners, stats.maxListeners);
						shoutcastInfo += lineFeed;
						shoutcastInfo += getString(R.string.metadata_bitrate, stats.bitrate);
					}
					else {
						trackInfoTitle = info.title;
					}

					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are blanked so onPrepareDialog hides those sections;
					// the scroll position is reset to the top for the new content.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = info.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// showDialog creates the dialog once through onCreateDialog and calls
					// onPrepareDialog each time, which copies the fields set above into the view.
					showDialog(DIALOG_TRACK_INFO);
					isNewTrackHtml(info.uri);
				}
			});
		}
	}

	/**
	 * Static entry point that forwards to showTrackInfo on the given instance.
	 */
	static void access$3100(final Radio234038 radio, final AudioItem info, final StreamStats stats) {
		radio.showTrackInfo(info, stats);
	}

	// show a confirmation dialog

	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener listenerCancel) {
		final android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this);

		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(listenerCancel)
				.create().show();
	}

	// Update the play/pause buttons for the current state

	private void updatePlayPauseButtons(final boolean isPlaying) {
		// Pause is shown only while the service is playing this activity's playlist; otherwise
		// play is shown. Buttons are looked up lazily so this works before onCreate has cached
		// them.
		final boolean showPause = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// See whether the metadata we're currently showing is for what we expect

	private boolean isNewTrackHtml(final String html) {
		// False for a null URI or one equal to lastBadHtml, so a fetch is attempted only for a new
		// non-null URI.
		return html != null && !html.equals(lastBadHtml);
	}

	// see whether the cached file for a track exists

	private boolean cachedFileExists(final String filePath) {
		// False when the cache service is not bound or the name is empty; otherwise the cache
		// service resolves the stored name to a path that is checked on disk.
		return audioCacheService != null && filePath != null && filePath.length() > 0 &&
				new File(audioCacheService.getFilePath(filePath)).exists();
	}

	// ask the user to allow this app to change system settings

	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		// The positive button opens the system screen for changing this package's system settings;
		// the answer comes back in onActivityResult with REQUEST_CODE_WRITE_SETTINGS, which
		// resumes the pending sound request.
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;
		final String prompt = getString(R.string.write_settings_permission_request);

		showConfirmDialog(prompt, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

						intent.setData(Uri.parse("package:com.brisarix"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// set the shuffle mode

	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
		// Applies the mode to both the activity's and the service's playlist, which may be the
		// same object, then stores the mode name in PREFS_NAME so getPlayMode returns it next
		// time.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist audioServiceList = null;

		if (audioService != null) {
			audioServiceList = audioService.getPlaylist();
		}

		if (audioServiceList != null) {
			audioServiceList.shuffleMode = mode;
		}

		// now remember the shuffle mode for next time

		final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, mode.name());
				// commit writes synchronously, so a getPlayMode call right after this sees the new
				// mode.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// set the repeat mode

	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		// Mirrors setShuffleMode, but the service is told through setRepeatMode rather than by
		// writing to its playlist.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// now remember the mode for next time

		final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		// show a message if we have one

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// show a toast message

	private void showToast(final String text) {
		// Empty or null text shows nothing; otherwise the single reused toast gets the new text
		// and is shown again.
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

	// tint the various icons and text so that they show
	// with appropriate contrast

	private void applyThemeColors(final int primaryColor) {
		// A primary color of -1 means "take the text color from the toolbar theme"; if the theme
		// attribute is missing, textColor keeps its previous value. The secondary color is the
		// theme's accent, falling back to textColor, and the play, pause and stop icons and the
		// title and time texts are tinted with textColor.
		int adjustedPrimaryColor = primaryColor;
		int themeId;

		if (primaryColor == -1) {
			themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

			if (themeId != 0) {
				adjustedPrimaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
				textColor = adjustedPrimaryColor;
			}
		}
		else {
			textColor = adjustedPrimaryColor;
		}

		secondaryTextColor = textColor;

		themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

		if (themeId != 0) {
			secondaryTextColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeId), textColor);
		}

		final ImageView play = (ImageView)findViewById(R.id.play);

		if (play != null) {
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pause = (ImageView)findViewById(R.id.pause);

		if (pause != null) {
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView title = (TextView)findViewById(R.id.track_title);

		if (title != null) {
			title.setTextColor(textColor);
		}

		final TextView current = (TextView)findViewById(R.id.time_current);

		if (current != null) {
			current.setTextColor(textColor);
		}

		final ImageView stop = (ImageView)findViewById(R.id.stop);

		if (stop != null) {
			stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for ringtones only, that the device has telephony; each
	 * failing check shows its own toast. On success SetRingtoneService gets the item, folder and
	 * type, and reports back through SetRingtoneReceiver's broadcasts.
	 */
	private void setRingtoneOfType(final int trackIndex, final int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				final AudioItem info;

				if (playlist.isValidIndex(trackIndex)) {
					info = playlist.getItem(trackIndex);
				}
				else {
					info = null;
				}

				if (info != null) {
					if (!info.type.isLiveStream()) {
						// Notification and alarm sounds are allowed on devices without telephony;
						// only the ringtone type requires a phone.
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							// start the service that will actually set the ringtone

							final Intent intent = new Intent(this, SetRingtoneService.class);

							intent.putExtra("com.brisarix.SetRingtoneService.AUDIO_ITEM", info);
							intent.putExtra("com.brisarix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.brisarix.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type)), Toast.LENGTH_LONG).show();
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	// set the current playback time text

	private void setCurrentTime(final String timeText) {
		// The view is looked up lazily and the call does nothing when the layout has no time view.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Marks the index as current, then, only if the adapter has an item there and the service is
	 * connected, hands the playlist to the service and sends it a play intent with the track
	 * index. Without a connected service only the playlist's current index changes.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = null;

		if (adapter != null) {
			item = adapter.getItem(index);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			final Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());

			intent.putExtra("com.brisarix.extra.TRACK_INDEX", index);

			startService(intent);
			// Nulling the cached view lets updatePlaybackState set the title for the new track.
			trackTitleView = null;      // reset the view since we'll reload it

			if (!serviceBound) {
				serviceBinding = true;
				// Binding after startService lets onServiceConnected finish setup if the service
				// was not yet bound.
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackState();
			}
		}
	}

	/**
	 * statusText is updated even if the view cannot be found, so the title can still be saved and
	 * restored.
	 */
	private void setTrackTitle(final String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Accepts only the three RingtoneManager types handled here; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(final int type) {
		int nameRes;

		switch(type) {
			case RingtoneManager.TYPE_ALARM:
				nameRes = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				nameRes = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameRes = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(nameRes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Evaluates to "radio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Publishes a playlist description built from the path and saved shuffle mode as the manager's
	 * current list, then asks the manager to expand it using the track resource arrays and save
	 * the result to the JSON file. Progress is shown until PLAYLIST_EXPANDED or an ERROR broadcast
	 * arrives.
	 */
	private void expandPlaylist() {
		// start the service to expand the playlist

		final Intent intent = new Intent("com.brisarix.Radio234038.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio234038_PlaylistManager.class);

		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		builder.path = "Radio234038/radio_playlist_804846_516441_234038";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlayMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();

		Radio234038_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.brisarix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio234038_track_files);
		intent.putExtra("com.brisarix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio234038_track_titles);
		intent.putExtra("com.brisarix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio234038_track_descriptions);
		intent.putExtra("com.brisarix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio234038_track_types);
		intent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", "Radio234038_playlist.json");
		intent.putExtra("com.brisarix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshAction();
	}

	/**
	 * Creates the adapter on first use and otherwise just swaps in the current playlist, restores
	 * the saved scroll position, and then may start a requested track. The start condition reads
	 * as stopped OR (paused AND on another list), because && binds tighter than ||.
	 */
	private void refreshPlaylistView() {
		if (playlistView == null) {
			return;
		}

		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio234038));
		}
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// restore the list index to where it was when we left

		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null) {
			final int listIndex = preferences.getInt(LIST_INDEX_KEY, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// start a requested track if the service isn't already busy with this playlist

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean sameList = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(autoPlayTrack);
				}

				// The requested index is consumed even when the service was busy, so it never
				// starts later; without a service it stays for onServiceConnected.
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				final boolean sameList = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(0);
				}
			}
			else {
				// No autoplay was requested, so there is nothing to clear.
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Prefers the saved mode name; without one, it falls back to the playlist's mode, then the
	 * service's mode, then SEQUENTIAL. valueOf requires the stored name to match a ShuffleMode
	 * constant.
	 */
	private Playlist.ShuffleMode getPlayMode() {
		Playlist.ShuffleMode retValue = null;
		final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		final String modeName = preferences != null ? preferences.getString(PLAYLIST_MODE_KEY, null) : null;

		if (modeName != null) {
			retValue = Playlist.ShuffleMode.valueOf(modeName);
		}

		if (retValue == null) {
			if (playlist != null) {
				retValue = playlist.shuffleMode;
			}
			else if (audioService != null) {
				retValue = audioService.getShuffleMode();
			}
			else {
				retValue = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return retValue;
	}

	// save the state of the list so we can come back to it later

	private void saveListState() {
		// Saves the first fully visible row, or 0 when no row is fully visible (-1), together with
		// the playlist's playback state and current track, for refreshPlaylistView to restore.
		if (layoutManager != null) {
			int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (visibleIndex == -1) {
				visibleIndex = 0;
			}

			final SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null) {
				// save the list index, the player state and the current track

				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_KEY, visibleIndex);

					if (playlist != null) {
						editor.putString(PLAYLIST_STATE_KEY, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_INDEX_KEY, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	// See whether the audio service is playing this activity's playlist

	private boolean isPlayingPlaylist() {
		// True only when both exist and the service's playlist is the same list as this
		// activity's, as decided by Playlist.isSameAs.
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	// Android 6.x and higher: can we write settings?

	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings() {
		// Before Android 6.0 apps need no runtime grant to change system settings, so this returns
		// true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	// See whether the device has telephony capability

	private boolean hasTelephony() {
		// Defaults to true when no TelephonyManager is available; only a reported phone type of
		// NONE makes it false.
		boolean retv = true;
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				retv = false;
			}
		}

		return retv;
	}

	// start the refresh progress in the toolbar, or remember to do it once the menu exists

	private void updateRefreshAction() {
		// Expanding the refresh item's action view shows the progress; if the menu does not exist
		// yet, the request is remembered for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	// stop the refresh progress in the toolbar and reset the progress flag

	private void hideRefreshAction() {
		// Clears the deferred flag even when there is no menu item, so a finished refresh is not
		// replayed when the menu appears.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	// update the track title, time, and play state given the current player state

	private void updatePlaybackState() {
		// Does nothing unless the service is playing this activity's playlist. The title is only
		// set when the cached view is null; a position of -1 shows as "0:00", and while playing
		// the progress runnable is scheduled one second later.
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// update the track title

				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				// update the current time

				final int position = audioService.getPosition();

				setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");

				// start the timer only if we're playing

				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				// player is stopped

				setCurrentTime("0:00");
			}

			// update the "paused or not" state

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager reads the list from its static current-playlist slot, so that slot is set before
	 * the SAVE intent is started; completion arrives as a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylistFile() {
		final Intent intent = new Intent("com.brisarix.Radio234038.PlaylistManager.action.SAVE", null,
				this, Radio234038_PlaylistManager.class);

		intent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME",
				"Radio234038_playlist.json");
		Radio234038_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// hand the loaded playlist to the audio service, keeping its current track and state

	private void setPlaylistFromService(final Playlist newPlaylist) {
		// When the service already has a list that differs from the activity's and is unrelated to
		// the new one, it returns and the service keeps its own list. Otherwise the service's
		// current track is located in the new list, its playback state is copied, and the new list
		// is handed to the service.
		if (audioService != null && newPlaylist != null) {
			final Playlist audioServiceList = audioService.getPlaylist();

			if (audioServiceList != null) {
				Playlist.prepare();

				if (!audioServiceList.equals(playlist)) {
					if (!audioServiceList.isSameAs(newPlaylist)) {
						return;
					}

					// If the service's index no longer points at its current item, the item is
					// looked up in the new list by identity, then by URI. If the playing track
					// moved from index 4 to index 2 after reloading, indexOf returns 2 and that
					// becomes current.
					int index = audioServiceList.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(audioServiceList.getItem(index), audioService.getCurrentItem())) {
						final AudioItem current = audioService.getCurrentItem();

						if (current != null) {
							index = newPlaylist.indexOf(current);

							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else {
							index = -1;
						}
					}

					// An index of -1 or one past the new list's end leaves the new list's current
					// index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	// Runnable for the timer -- every second, see if the position has changed and refresh it

	private Runnable progressUpdater = new Runnable() {
		// While playing, each run reschedules itself one second later on the seek bar or the time
		// view, so the display ticks every second; once playback pauses or stops it stops
		// rescheduling, and without a service it does nothing.
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			int position;

			if (seekBar != null) {
				position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				// update the current time

				position = audioService.getPosition();
				if (position != -1) {
					setCurrentTime(TimeFormatter.format(position));
				}
				else {
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// callbacks for the list that displays all tracks

	@Override
	public void onTrackClick(final int index) {
		// Negative positions from the adapter are ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackMenu(final ContextMenu menu, final int index) {
		// Each entry's item id is the track index, which onContextItemSelected uses to find the
		// track; the ringtone entry also needs a telephony-capable device.
		if (playlist != null && playlist.isValidIndex(index)) {
			final AudioItem info = playlist.getItem(index);
			if (info != null) {
				menu.setHeaderTitle(info.title);
				menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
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
	protected boolean isParentReachable() {
		// Asks the shared preferences helper whether the parent is reachable under the "material"
		// key.
		return themeHelper.isReachable(this, "material");
	}

	// return the string array containing parent class names

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the parent activities, from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// set content view

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// get the activity title for analytics purposes

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio234038_activity_title);
	}

	// return false so that custom color window handling is disabled

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * On return from the system settings screen the permission is checked again; if granted and a
	 * request is pending, the flow continues into the storage permission step, otherwise the
	 * pending request is dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// determine whether we now have the ability to change system settings

		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			boolean havePermission = false;

			if (canWriteSettings()) {
				havePermission = true;
			}

			if (havePermission) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	// handle button presses

	@Override
	public void onClick(final View view) {
		// Play gives the playlist to the service and plays its current index (0 without a
		// playlist); pause and stop send the matching actions. Previous and next go through the
		// service only when it is playing this list, otherwise they move the local index and
		// redraw the highlight.
		if (view == null) {
			return;
		}

		final int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				// The playlist is handed over before the intent so that the TRACK_INDEX extra
				// refers to this list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				final Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());

				intent.putExtra("com.brisarix.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.brisarix.extra.PLAYER_TYPE", 3);
				startService(intent);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());

				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());

				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			if (isPlayingPlaylist()) {
				final Intent intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());

				startService(intent);
			}
			else if (playlist != null) {
				// move back without the audio service
				playlist.previous();

				final RecyclerView.Adapter adapter = playlistView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				final Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());

				startService(intent);
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				// adapter shows new highlighted item

				final RecyclerView.Adapter adapter = playlistView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, so the toggle
			// follows the stored setting.
			if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// cycle through the repeat modes: off, then one-track, then all-tracks

			switch(playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
			}
		}
	}

	// handle context menu selections

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// A menu item id of -1 carries no track index, so it goes straight to the superclass.
		boolean retValue = false;
		final int id = item.getItemId();

		if (id != -1) {
			Intent intent = null;

			switch (item.getGroupId()) {
				case MENU_GROUP_TRACK_INFO:
					if (playlist != null) {
						final AudioItem info = playlist.getItem(id);

						if (info != null) {
							info.type.isLiveStream();
							gettingTrackInfo = info;
							// Only the item is recorded here; onPrepareDialog for this dialog
							// starts the actual fetch.
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}

					retValue = true;
					break;
				case MENU_GROUP_PLAY_TRACK:
				case MENU_GROUP_PLAY_BUTTON_STRIP:

					playTrack(id);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();

					retValue = true;
					break;
				case MENU_GROUP_PAUSE_TRACK:
					if (audioService != null &&
							playlist != null) {
						boolean isActive = false;

						// Pause and stop act only when the selected track is the current track of
						// the list the service is playing; otherwise the entry does nothing but is
						// still reported as handled.
						if (playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(id)) {
							isActive = true;
						}

						if (isActive) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);

							intent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());

							startService(intent);
						}
					}
					retValue = true;
					break;
				case MENU_GROUP_STOP_TRACK:
					if (audioService != null &&
							playlist != null) {
						boolean isActive = false;

						if (playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(id)) {
							isActive = true;
						}

						if (isActive) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);

							intent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());

							startService(intent);
						}
					}
					retValue = true;
					break;
				case MENU_GROUP_RESET_TRACK:
					if (audioService != null &&
							playlist != null) {
						boolean reset = false;

						// For the active track, playback stops and its cached progress is reset to
						// 0; for any other track only the progress is reset, and only when the
						// cache service is bound.
						if (playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(id)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();

							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(id), 0);
							}

							// indicate that we need to reset the list

							reset = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(id), 0);
							reset = true;
						}

						if (reset) {
							final RecyclerView.Adapter adapter = playlistView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					retValue = true;
					break;
				case MENU_GROUP_RINGTONE:                   // set as ringtone
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(REQUEST_CODE_RINGTONE, id);
						}
						else {
							requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, id);
						}
					}
					retValue = true;
					break;
				case MENU_GROUP_NOTIFICATION_SOUND:         // set as notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(REQUEST_CODE_NOTIFICATION_SOUND, id);
						}
						else {
							requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND, id);
						}
					}
					retValue = true;
					break;
				case MENU_GROUP_ALARM_SOUND:                // set as alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(REQUEST_CODE_ALARM_SOUND, id);
						}
						else {
							requestWriteSettingsPermission(REQUEST_CODE_ALARM_SOUND, id);
						}
					}
					retValue = true;
					break;
				case MENU_GROUP_SHARE:                      // "share" the Now Playing item with another app
					if (shareEnabled) {
						if (playlist != null) {
							final AudioItem info = playlist.getItem(id);

							if (info != null) {
								String nowPlaying = buildNowPlayingText(info);

								// Falls back to "listening to" the station name when the built
								// text is empty.
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to,
											StationNames.getStationName(this, stationId));
								}

								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					retValue = true;
					break;
				// Downloads a non-live, downloadable track and plays it when done, by giving the
				// cache service a PendingIntent that starts AudioService with the track index,
				// player type, playlist id, manager prefix, title and a nested load PendingIntent
				// for the JSON file.
				case MENU_GROUP_DOWNLOAD:       // download and play it in the background
					if (playlist != null) {
						final AudioItem info = playlist.getItem(id);

						if (info != null && info.isDownloadable() && !info.type.isLiveStream()) {
							// Separate IdGenerator request codes keep the play and load
							// PendingIntents from matching each other or earlier ones with equal
							// intents.
							final int requestCode = IdGenerator.next();
							final Playlist inmem = playlist;
							final String title = info.title;

							final Intent playIntent = new Intent("com.brisarix.audio.action.PLAY",
									null, this, AudioService.class);

							// make the track number and player type part of the intent

							playIntent.putExtra("com.brisarix.extra.TRACK_INDEX", id);
							playIntent.putExtra("com.brisarix.extra.PLAYER_TYPE", 3);

							if (inmem != null) {
								playIntent.putExtra("com.brisarix.extra.PLAYLIST_ID", inmem.id);
							}

							playIntent.putExtra("com.brisarix.extra.PLAYLIST_MANAGER_PREFIX",
									Radio234038_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.brisarix.extra.TITLE", title);
							}

							// include the loading intent so the playlist can be loaded if needed

							final Intent loadIntent = Radio234038_PlaylistManager.createLoadIntent(this,
									"Radio234038_playlist.json");

							playIntent.putExtra("com.brisarix.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
									playIntent, 0);

							if (pendingIntent != null) {
								// The bound cache service is used when available; otherwise the
								// same request goes out as a DOWNLOAD intent with autoplay on.
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(info.uri,
											false, true, pendingIntent);
								}
								else {
									final Intent intent2 = new Intent("com.brisarix.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);

									intent2.putExtra("com.brisarix.extra.FROM_URI", info.uri);
									intent2.putExtra("com.brisarix.extra.AUTOPLAY", true);
									intent2.putExtra("com.brisarix.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent2);
								}

								getAnalyticsEvent();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					retValue = true;
					break;
				case MENU_GROUP_JUST_DOWNLOAD:        // download only

					if (playlist != null) {
						final AudioItem info = playlist.getItem(id);

						if (info != null && info.isDownloadable() && !info.type.isLiveStream()) {
							// use the bound cache service if we have it; if not, use an intent
							if (audioCacheService != null) {
								audioCacheService.download(info.uri);
							}
							else {
								final Intent intent2 = new Intent("com.brisarix.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);

								intent2.putExtra("com.brisarix.extra.FROM_URI", info.uri);

								// explicitly turn autoplay off

								intent2.putExtra("com.brisarix.extra.AUTOPLAY", false);
								startService(intent2);
							}
						}
					}

					retValue = true;
					break;
				case MENU_GROUP_CANCEL_DOWNLOAD:     // cancel a download

					if (playlist != null) {
						// Cancelling needs the bound cache service; without it the entry does
						// nothing.
						if (audioCacheService != null) {
							final AudioItem info = playlist.getItem(id);

							if (info != null) {
								audioCacheService.cancelDownload(info.uri);
							}
						}
					}

					retValue = true;
					break;
				case MENU_GROUP_DELETE:             // delete from cache
					if (playlist != null) {

						final AudioItem info = playlist.getItem(id);

						if (info != null) {
							// Deletes the cached copy through the bound service, or through a
							// DELETE intent when the service is not bound.
							if (audioCacheService != null) {
								audioCacheService.deleteItem(info.uri);
							}
							else {
								// use intent instead
								final Intent intent2 = new Intent("com.brisarix.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);

								intent2.putExtra("com.brisarix.extra.FROM_URI", info.uri);
								startService(intent2);
							}
						}
					}
					retValue = true;
					break;
				default:
					retValue = super.onContextItemSelected(item);
					break;
			}
		}
		else {
			retValue = super.onContextItemSelected(item);
		}

		return retValue;
	}

	// onCreate -- called when the activity is first created

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Order matters: the controls stub is inflated before the buttons are looked up, saved
		// state is restored before the loading path reads showingTrackInfo and gettingInfo, and
		// the autoplay flags are set before any playlist can be shown.
		boolean gettingInfo = false;

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio234038_activity_title);

		// set up the play/pause buttons

		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			// If inflation yields no view, the stub is hidden so the layout reserves no space for
			// the controls.
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// set click handlers for the play/pause buttons

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// set up the RecyclerView for the track list

		playlistView = (RecyclerView)findViewById(R.id.recycler);

		// Row changes do not resize the RecyclerView, so it can skip re-measuring itself on
		// adapter updates.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = StationNames.getStationId(this);
		}

		// restore the saved state

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key "LastBad7Html" must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingInfo = gettingTrackInfo != null;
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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// see if the caller asked for a specific track index

		final Intent intent = getIntent();
		boolean fromNotification = false;

		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay is armed only on a fresh launch not opened from a notification, so rotation or
		// tapping the notification does not restart playback.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// While the manager is already loading, no new load starts; the expandable flags are
		// computed only on a fresh launch, since recreation restores them, and progress is shown
		// if an expansion is running.
		if (Radio234038_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio234038_track_types, R.array.Radio234038_track_files);
			}

			if (Radio234038_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio234038_track_types, R.array.Radio234038_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// A cached JSON list older than DAY_IN_MILLIS (86,400,000 ms) is reloaded; a max
				// age of 0 forces a reload.
				long maxAge = DateUtils.DAY_IN_MILLIS;        // 24 hours

				// reload immediately if we were showing or getting track info

				if (showingTrackInfo || gettingInfo) {
					maxAge = 0;
				}

				// start the service to load the playlist

				final Intent loadIntent = new Intent("com.brisarix.Radio234038.PlaylistManager.action.LOAD",
						null, this, Radio234038_PlaylistManager.class);

				loadIntent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", "Radio234038_playlist.json");
				loadIntent.putExtra("com.brisarix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
			}
			else {
				// not expandable -- build the playlist from the resources and display it now

				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

				builder.path = "Radio234038/radio_playlist_804846_516441_234038";
				final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio234038_track_files,
						R.array.Radio234038_track_titles,
						R.array.Radio234038_track_descriptions,
						R.array.Radio234038_track_types);

				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlayMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();

				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}

		// make volume control switch to music when we hit the volume keys

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// set the ad control

		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

		AdManager.loadContentAd(this, adLayout);

		final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();

		// remember the starting rotation

		if (display != null) {
			lastRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * Holds the display rotation captured in onCreate, or -1 if no display was available.
	 */
	private int lastRotation = -1;

	// onCreateDialog -- called when the runtime wants us to create a showDialog() dialog

	@Override
	protected Dialog onCreateDialog(final int id) {
		// The track info dialog keeps its inflated view in trackInfoView, and its OK and cancel
		// handlers clear showingTrackInfo so it is not restored. The progress dialog's cancel
		// aborts the running fetch, but only when one exists.
		final LayoutInflater inflater;
		Dialog dialog = null;
		ProgressDialog pdialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
				inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				pdialog = new ProgressDialog(this);
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = pdialog;
				break;
		}

		// Unknown ids go to the superclass.
		return dialog != null ? dialog : super.onCreateDialog(id);
	}

	// onCreateOptionsMenu -- called when the options menu is created

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The share item is forced to show as an always-visible icon when sharing is on and
		// removed otherwise. The refresh item is kept only when needed, and a progress request
		// made earlier is replayed now that the item exists.
		final MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			final MenuItem item = menu.findItem(R.id.share);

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
			if (startProgressWhenReady) {
				updateRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	// reload the content ad

	@Override
	public void onDelayedAdLoad() {
		// Reloads the content ad into the same layout used in onCreate.
		super.onDelayedAdLoad();

		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

		AdManager.loadContentAd(this, adLayout);
	}

	// onDestroy -- called when the activity is removed from memory

	@Override
	protected void onDestroy() {
		// Cancels any running info fetch and drops the fetched item and service references before
		// the activity goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfo = null;
		audioService = null;

		super.onDestroy();
	}

	// handle menu options

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Items handled here return true at once; items left false, including an unknown id, a
		// repeat choice without a playlist or either shuffle choice, are passed to the superclass
		// as well.
		boolean retVal = true;

		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					retVal = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					retVal = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					retVal = false;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				retVal = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				retVal = false;
				break;
			case R.id.refresh:
				saveListState();
				expandPlaylist();

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.share: {
				// Prefers the service's now-playing text unless it equals the no_track string,
				// adding the URI if the item allows it; without a current service track it uses
				// the playlist's current item, and as a last resort the station name.
				String nowPlaying = "";

				// share what we're playing if we can find one

				if (audioService != null && audioService.hasCurrentTrack()) {
					final String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0) {
						if (!title.equals(getString(R.string.no_track))) {
							nowPlaying = getString(R.string.listening_to, title);
						}
					}

					final AudioItem info = audioService.getCurrentItem();

					if (info != null && info.shouldShareUri()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}

						nowPlaying += info.uri;
					}
				}
				else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
					}
				}

				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to,
							StationNames.getStationName(this, stationId));
				}

				final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());

					startService(intent);
				}

				break;
			default:
				retVal = false;
				break;
		}

		if (retVal == true) {
			return true;
		}

		if (super.onOptionsItemSelected(item)) {
			retVal = true;
		}

		return retVal;
	}

	// onPause -- called when the activity is put into the background

	@Override
	protected void onPause() {
		// Saving here lets the scroll position and current track survive the activity going away.
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	// onPrepareDialog -- called just before the dialog is shown so we can configure it

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		// For the info dialog, each section (artist, album, year, stream stats, description) shows
		// its heading, divider and text only when its text is non-empty. The title falls back to
		// track_has_no_title, and the description scroll is restored in a posted runnable so it
		// runs after layout.
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				if (!showingTrackInfo) {
					return;
				}

				if (trackInfoView != null) {
					TextView text;

					text = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}

					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else  {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else  {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}
				}
				break;

			// Live streams fetch stream metadata unless their URI is marked bad, in which case
			// empty stats are shown at once. Assets are read through an AssetFileDescriptor and
			// other items are probed by URI; each task's callback ends in showTrackInfo.
			case DIALOG_GETTING_TRACK_INFO:
				// get track info
				final AudioItem info = gettingTrackInfo;

				if (info != null) {
					if (info.type.isLiveStream()) {
						// live stream: fetch its metadata unless this URL is known to be bad

						if (isNewTrackHtml(info.uri)) {
							gettingTrackInfo = info;
							final Radio234038MetadataCallback callback = new Radio234038MetadataCallback(this, info);
							final MetadataFetchTask fetchTask = new MetadataFetchTask(callback);

							trackInfoTask = fetchTask;
							fetchTask.execute(new String[]{info.uri});
						}
						else {
							showTrackInfo(info, StreamStats.empty());
						}
					}
					else {
						gettingTrackInfo = info;
						final Radio234038TrackInfoCallback callback = new Radio234038TrackInfoCallback(this, info);

						if (info.isAsset()) {
							final AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;

							try {
								// get the folder, and add it if we have one
								String assetName = info.uri;
								final String folderName = playlist.folder;

								if (folderName != null && !"".equals(folderName)) {
									// A folder prefixes the asset path, so folder "music" and URI
									// "a.mp3" open "music/a.mp3".
									assetName = folderName + "/" + assetName;
								}

								task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
							}
							catch (final IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfo = null;

								if (handler != null) {
									handler.post(new Radio234038TrackInfoRunnable(this, info));
								}
							}
						}
						else {
							final StreamInfoTask streamTask = new StreamInfoTask(callback);

							trackInfoTask = streamTask;
							streamTask.execute(new String[]{info.uri});
						}
					}
				}
				else {
					// no track to get information for

					if (handler != null) {
						// Nothing was selected, so an error runnable is posted instead of starting
						// a task.
						handler.post(new Radio234038TrackErrorRunnable(this));
					}
				}
				break;
		}
	}

	// onPrepareOptionsMenu -- called just before the options menu is shown

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	// see whether the file save permission was granted and set the sound if it was

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// The request code is the sound type from setSoundWithPermission; the sound is set only
		// when the first result is a grant, and the pending values are cleared in every case.
		switch(requestCode) {
			case REQUEST_CODE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_CODE_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_CODE_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// clear the data used by the request

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	// onRestart -- called just before the activity goes from being stopped to being running

	@Override
	protected void onRestart() {
		super.onRestart();

		// Refreshes ads when returning to an expandable playlist.
		if (playlistExpandable) {
			AdManager.refresh();
		}
	}

	// onRestoreInstanceState -- restore saved data

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	// onResume -- called when the activity is returned to foreground

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that an instance is being retained, then returns whatever the superclass retains.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		Object retVal;

		// remember that we are retaining the instance

		retainingInstance = true;

		retVal = super.onRetainCustomNonConfigurationInstance();

		return retVal;
	}

	// onSaveInstanceState -- called before the Activity is killed

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		// Keys must match the ones read in onCreate; the dialog's scroll position is captured only
		// while the info dialog is showing.
		super.onSaveInstanceState(savedInstanceState);

		if (gettingTrackInfo != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// handle track info

		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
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

	// onStart -- called when the activity starts

	@Override
	protected void onStart() {

		// Binds the player and cache services unless already bound or binding, then registers the
		// three local receivers once each; the service connections complete asynchronously, and
		// updatePlaybackState does nothing until the service is present.
		super.onStart();

		// Get the player type from the app settings. If we already have a service bound
		// or are in the process of binding it, don't rebind

		playbackMode = PodcastPreferences.getPlaybackMode(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			final Intent intent = new Intent("com.brisarix.audio.action.START", null,
					this, AudioService.class);

			intent.putExtra("com.brisarix.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Binding the cache service triggers its file selection and merge in onServiceConnected.
		if (!cacheBound)
			bindService(new Intent("com.brisarix.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// handle audio service broadcasts

		if (audioServiceReceiver == null) {
			// Receives state, now-playing text, position, track change and error broadcasts from
			// the audio service.
			final IntentFilter filter = new IntentFilter("com.brisarix.broadcast.STATE_CHANGED");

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
			// Receives the ringtone service's success and error broadcasts.
			final IntentFilter filter = new IntentFilter("com.brisarix.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.brisarix.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// playlist manager receiver

		if (playlistReceiver == null) {
			// Receives the playlist manager's loaded, not-loaded, saved, expanded and error
			// broadcasts for this screen's action prefix.
			final IntentFilter filter = new IntentFilter("com.brisarix.Radio234038.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.brisarix.Radio234038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brisarix.Radio234038.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brisarix.Radio234038.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brisarix.Radio234038.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackState();
	}

	// onStop -- called when the activity stops

	@Override
	protected void onStop() {
		// Mirrors onStart: saves the expandable list unless a save is running, cancels the cache
		// sync, unbinds both services, and unregisters and nulls each receiver so onStart can
		// register fresh ones. It also drops cached views and hides any refresh progress.
		super.onStop();

		// save the playlist unless a save is already running

		if (playlistExpandable) {
			if (!Radio234038_PlaylistManager.isSaving(this)) {
				savePlaylistFile();
			}
		}

		// tell the cache task to stop

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// release the service

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// release the broadcast receivers

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// clear the references for the widgets we have bound

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();

	}

	// the parent calls this to say what the toolbar colors are

	@Override
	protected void onToolbarSwatchReady(final int bgColor, final int textColor) {
		// A background color of -1 means none was reported and the control strip keeps its color;
		// the text color is always passed on, where -1 selects the theme's text color.
		if (bgColor != -1) {
			toolbarColor = bgColor;

			final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	// onUserLeaveHint -- intentionally does nothing

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (!"com.brisarix.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.brisarix.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// receives audio cache broadcasts; currently ignores them

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	// receives the audio service's broadcasts

	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Ignores every broadcast unless the service is playing this activity's playlist. State
		 * changes update the title, buttons, time and blinking, then resync the cache and redraw
		 * the list; position, now-playing text and error broadcasts update the time or title.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.brisarix.broadcast.STATE_CHANGED".equals(action)) {
				final String stateText = intent.getStringExtra("com.brisarix.extra.STATE");
				intent.getIntExtra("com.brisarix.extra.PLAYER_TYPE", 0);

				// The STATE extra must name an AudioService.PlaybackState constant for valueOf to
				// accept it.
				switch (AudioService.PlaybackState.valueOf(stateText)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);

						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// When playback stops, the title is blanked unless it already shows the
						// no_track text.
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}

						break;
					case Playing:
						updatePlaybackState();
						updatePlayPauseButtons(true);

						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkTimer != null) {
							blinkTimer.start();
						}

						break;
					default:
						break;
				}

				// A state change alters which item is playing, streaming or paused, so cache
				// states are recomputed and the rows redrawn.
				syncCache();

				RecyclerView.Adapter adapter = playlistView.getAdapter ();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.brisarix.broadcast.POSITION_CHANGED".equals(action)) {
				// if no progress bar, update only the textual position information

				if (seekBar != null) {
					final int pos = intent.getIntExtra("com.brisarix.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
				else {
					final int pos = intent.getIntExtra("com.brisarix.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(pos));
				}
			}
			else if ("com.brisarix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.brisarix.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no_track string; non-empty text arriving while stopped is
				// blanked when the title is not already no_track.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else {
					if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}

				setTrackTitle(nowPlaying);
			}
			else if ("com.brisarix.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.brisarix.broadcast.ERROR".equals(action)) {
				final String errorText = intent.getStringExtra("com.brisarix.extra.ERROR_MESSAGE");

				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	// receives the playlist manager's broadcasts

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * A loaded or expanded list from the manager replaces the activity's playlist with repeat
		 * OFF and the saved shuffle mode, is merged with the service's state and redisplayed; a
		 * not-loaded result triggers an expansion instead.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.brisarix.Radio234038.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// indicate whether the list matches the one in the audio service

				boolean sameList = false;

				// Computed before the playlist is replaced: a service with no list, or one
				// matching the old list, counts as the same list and receives the new one.
				if (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist))) {
					sameList = true;
				}

				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = Radio234038.this.getPlayMode();

				final Playlist inmem = Radio234038_PlaylistManager.getCurrentPlaylist();
				if (inmem != null) {
					playlist = inmem;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistFromService(playlist);
					refreshPlaylistView();
					// The freshly loaded list is written back to the JSON file.
					savePlaylistFile();
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackState();

					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.brisarix.Radio234038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.brisarix.Radio234038.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean sameList = false;

				if (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist))) {
					sameList = true;
				}

				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = Radio234038.this.getPlayMode();

				final Playlist inmem = Radio234038_PlaylistManager.getCurrentPlaylist();

				if (inmem != null) {
					playlist = inmem;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// No save follows here because the expand request asked the manager to save
					// after expanding.
					setPlaylistFromService(playlist);
					refreshPlaylistView();

					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			}
			else if ("com.brisarix.Radio234038.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			}
			else if ("com.brisarix.Radio234038.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusVal = intent.getStringExtra("com.brisarix.PlaylistManager.extra.STATUS");

				if (statusVal != null) {
					// The STATUS extra must name a PlaylistStatus constant; only an expansion
					// error needs handling, to stop the refresh progress.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusVal);

					switch(status) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// A task run on a background thread to check playlist items against the cache
	// and set their cache states as appropriate

	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by syncCache before execute; doInBackground reads the owner's playlist and both
		 * service references from the background thread.
		 */
		Radio234038 owner;

		/**
		 * With the audio service present, each item's downloaded flag is reconciled with the file
		 * on disk, queued items may be downloaded, stale playing or streaming states are reset to
		 * STOPPED, and the current item gets STREAMING, PLAYING or PAUSED. Without the audio
		 * service only the disk check runs; the result says whether anything changed.
		 */
		@Override
		protected final Object doInBackground(final Object[] params) {
			final Playlist playlist = owner.playlist;
			boolean changed = false;

			if (playlist != null && owner.audioCacheService != null) {
				final boolean cacheEnabled = CachePreferences.isCacheEnabled();
				final boolean dlEnabled = CachePreferences.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					final boolean isActivePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// For a list the service isn't playing, an empty item is used so no row
					// matches as current.
					final AudioItem currentItem = isActivePlaylist ?
							owner.audioService.getCurrentItem() : AudioItem.empty();
					final int size = owner.playlist.size();

					for (int i = 0; i < size && !isCancelled(); i++) {
						final AudioItem item = owner.playlist.getItem(i);

						if (item == null) {
							continue;
						}

						final String uri = item.uri;
						final boolean isCurrentItem = item.matches(currentItem);

						if (owner.audioCacheService.containsItem(uri)) {
							final CacheItem cacheItem = owner.audioCacheService.getItem(uri);

							// verify that the cached file for a pending or downloaded item still exists

							if (cacheItem.downloaded) {
								// A downloaded flag stays only when caching is on and the file
								// exists; for example, a file deleted from storage clears the
								// flag.
								if (!(cacheEnabled && owner.cachedFileExists(cacheItem.fileName))) {
									owner.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName)) {
									owner.audioCacheService.setDownloaded(uri, true);
								}
								else {
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							// if it's queued, we want to download it

							final CacheItem.CacheState state = cacheItem.state;

							// Queued items are downloaded only with auto-download enabled and only
							// when downloadable and not live.
							if (dlEnabled && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									owner.audioCacheService.download(item.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) &&
									(!isActivePlaylist || !isCurrentItem)) {
								owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// if this is the current item and we are in the same playlist, set its status
						// based on whether we are playing, streaming, or paused

						if (isActivePlaylist && isCurrentItem) {
							// The current item's state follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused, and left unchanged when stopped.
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								}
								else {
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}

								changed = true;
							}
							else if (owner.audioService.isPaused()) {
								owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else {
					final int size = owner.playlist.size();

					for (int i = 0; i < size && !isCancelled(); i++) {
						final AudioItem item = owner.playlist.getItem(i);

						if (item == null) {
							continue;
						}

						final String uri = item.uri;

						if (owner.audioCacheService.containsItem(uri)) {
							final CacheItem cacheItem = owner.audioCacheService.getItem(uri);

							if (cacheItem.downloaded) {
								if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName)) {
									continue;
								}

								owner.audioCacheService.setDownloaded(uri, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}

								if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName)) {
									owner.audioCacheService.setDownloaded(uri, true);
								}
								else {
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
							}

							changed = true;
						}
					}
				}
			}
			else if (owner.playlist != null) {
				final AudioCacheService service = owner.audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		// run on the UI thread: if data has changed, refresh the list

		@Override
		protected final void onPostExecute(final Object result) {
			// Runs on the UI thread after the background pass; the list is redrawn only when the
			// task was not cancelled and something changed.
			final Boolean changed = (Boolean) result;

			if (!isCancelled() && changed && owner.playlistView != null) {
				final RecyclerView.Adapter adapter = owner.playlistView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
