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
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Serves as click listener for the control buttons and as the adapter's row-click and row-menu
 * listener, so updatePlaylistView hands the adapter this same instance for those roles.
 */
public class Radio234030
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener
{
	private static boolean debugMode = true;

	/**
	 * Static, so it is shared by every instance; only isParentReachable queries it.
	 */
	private static AndromoActivity.AndromoPreferences themeChecker = new AndromoActivity.AndromoPreferences();

	/**
	 * Name of the SharedPreferences file that holds shuffle and repeat modes; list index, player
	 * state and current track go to the activity's own getPreferences store instead, so the two
	 * sets of keys never mix.
	 */
	private static final String PREFS_NAME = "com.brisarix.AudioActivity";
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * File name given to the playlist manager for LOAD, SAVE and EXPAND requests and to
	 * createLoadIntent, so all of them read and write the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Radio234030_playlist.json";

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate; both sides must use
	 * the same constant.
	 */
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills the dialog for
	 * each id.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Used both as the request code for requestPermissions and as the value kept in
	 * permissionRequestCode; onContextItemSelected maps menu groups 1, 2 and 3 to these.
	 */
	private static final int NET_RINGTONE_REQUEST_CODE = 1;
	private static final int NET_NOTIFICATION_REQUEST_CODE = 2;
	private static final int NET_ALARM_REQUEST_CODE = 3;

	/**
	 * Type flags sent to SetRingtoneService; getRingtoneTypeName accepts only these three and
	 * throws on anything else.
	 */
	private static final int TYPE_RINGTONE = 1;
	private static final int TYPE_NOTIFICATION = 2;
	private static final int TYPE_ALARM = 4;

	private int toolbarColor;
	/**
	 * Last text put in the title view, kept even when the view is missing; saved in the bundle and
	 * compared with the no_track string to tell whether a stop has already cleared the title.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one sync pass is tracked; syncCache cancels the previous one before starting the
	 * next.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Track-info dialog contents, filled by TrackInfoRunnable, read by onPrepareDialog and saved
	 * across recreation so a shown dialog can be rebuilt with its scroll position.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; a non-null value tells onPrepareDialog to start a task and
	 * tells onCreate after recreation that a fetch was under way.
	 */
	AudioItem pendingItem;
	BackgroundTask currentTask;
	/**
	 * Compared with a URI by isNewBadHtml; restored from and saved to the instance bundle.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification; whichever of
	 * onServiceConnected and updatePlaylistView finds both service and playlist ready consumes it
	 * once.
	 */
	private boolean autoPlayPending;
	private boolean configurationChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress made while refreshMenuItem did not yet exist;
	 * onCreateOptionsMenu replays it once the item is created.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the refresh action stays in the options menu; onCreateOptionsMenu removes the item
	 * when false.
	 */
	private boolean refreshPending;
	boolean showingTrackInfo;
	private Playlist playlist;
	private Playlist.PlaylistLoader playlistLoader;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Stays -1 until onCreate looks the station up; used for the fallback share text.
	 */
	int stationId = -1;
	/**
	 * Together with pendingTrackIndex, remembers which ringtone action and row are waiting on a
	 * permission step; -1 means nothing waits, and every outcome path resets both.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	private Toast toast = null;
	private int toolbarTextColor = -536870913;
	private int themeAccentColor = -536870913;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that constructs the activity, so runnables posted to it run on the UI
	 * thread even when a background task posts them.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 when absent; takes priority
	 * over autoPlayPending and is cleared after one use.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Binding callbacks for AudioService; connection may happen before or after the playlist
	 * arrives, so this side repeats the playlist hand-over and auto-play checks that
	 * updatePlaylistView also performs.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Unwraps the service from the binder; serviceBinding stays set here and is only
			// cleared in onStop.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackState();

			// A paused player on this playlist restarts the blinking time text, since the Paused
			// broadcast may have been sent while this screen was not listening.
			if (audioService != null && isPlayingThisPlaylist())
			{
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (blinkHelper != null)
						blinkHelper.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist svc = audioService.getPlaylist();

				// When the service already holds a non-empty playlist with the same tracks, the
				// screen adopts the service's object so current index and state come from the
				// player; an empty or missing service playlist gets ours instead; a non-empty
				// different playlist is left untouched.
				if ((svc != null) && (svc.size() != 0))
				{
					if (playlist.isSameAs(svc))
					{
						playlist = svc;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null)
							adapter.setPlaylist(svc);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// An explicit track index wins over the generic auto-play flag; both are cleared
				// so auto-play fires only once.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else
				{
					if (autoPlayPending)
					{
						// Starts from track 0 only when the player is idle or paused on some other
						// playlist, so music already playing is not interrupted.
						if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
							playTrack(0);
						autoPlayPending = false;
					}
				}
			}
			// Runs after the service state is known so the sync can mark the current item as
			// playing, streaming or paused.
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// Only clears the flag; audioService keeps the last reference it was given.
			serviceBound = false;
		}
	};
	/**
	 * Binding callbacks for AudioCacheService.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// selectFile runs before mergeAndDelete and syncCache so both of those work against
			// the shared cache file.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio234030_cache.dat");
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * Cancelling the previous pass means only the newest one can refresh the adapter, because
	 * onPostExecute skips cancelled tasks; owner is set before execute because doInBackground
	 * reads it immediately.
	 */
	private void syncCache()
	{
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();
	}
	/**
	 * Toggles the time text between visible and invisible on each tick; the places that stop it
	 * also force the text VISIBLE, since a stop may land on the hidden phase.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Reads the position once, then reposts itself one second later only while the player reports
	 * playing, so the loop ends by itself on pause or stop; a position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
				{
					int position = audioService.getPosition();

					if (position != -1)
						setTimeText(TimeFormatter.format(position));
					else
						setTimeText("0:00");

					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Reconciles every playlist item's cache record with files on disk and, when the player is
	 * bound, with live playback; returns true if any record changed so the list is redrawn once.
	 */
	final class CacheSyncTask
		extends AsyncTask<Void, Void, Boolean>
	{
		Radio234030 owner;

		CacheSyncTask()
		{
		}

		@Override
		protected final Boolean doInBackground(Void[] params)
		{
			Playlist ownerPlaylist = owner.playlist;
			boolean changed = false;

			if (ownerPlaylist != null && owner.audioCacheService != null)
			{
				// With cache checking off, isCachedFileOnDisk is never consulted, so every
				// downloaded record is treated as missing and reset; with auto-download on, queued
				// items are restarted.
				boolean checkFiles = CachePreferences.isCacheEnabled();
				boolean resumeQueued = CachePreferences.isAutoDownloadEnabled();

				if (owner.audioService != null)
				{
					// When the player holds a different playlist, a placeholder stands in for its
					// current item and every PLAYING or STREAMING record in this playlist is reset
					// below.
					boolean hasSameTracks = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem currentItem;

					if (hasSameTracks)
						currentItem = owner.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();

					int count = owner.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);

						if (item == null)
							continue;

						String itemPath = item.uri;
						boolean isCurrent = item.matches(currentItem);

						if (owner.audioCacheService.containsItem(itemPath))
						{
							CacheItem cacheItem = owner.audioCacheService.getItem(itemPath);

							// Downloaded flag set but the file is gone, or checking is off: the
							// flag is cleared.
							if (cacheItem.downloaded)
							{
								if (!(checkFiles && owner.isCachedFileOnDisk(cacheItem.fileName)))
								{
									owner.audioCacheService.setDownloaded(itemPath, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (checkFiles && owner.isCachedFileOnDisk(cacheItem.fileName))
									owner.audioCacheService.setDownloaded(itemPath, true);
								else
									owner.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.NONE);

								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;

							// Queued items are restarted only when auto-download is on and the
							// item is downloadable and not a live stream.
							if (resumeQueued && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
									owner.audioCacheService.download(item.uri);
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!hasSameTracks || !isCurrent))
							{
								// not the current item any more
								owner.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// is this the current item?
						if (hasSameTracks && isCurrent)
						{
							if (owner.audioService.isPlaying())
							{
								if (owner.audioService.isStreaming())
									owner.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.STREAMING);
								else
									owner.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.PLAYING);

								changed = true;
							}
							else if (owner.audioService.isPaused())
							{
								owner.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a bound player only disk reconciliation happens; no playback
					// statuses are touched.
					int count = owner.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);

						if (item == null)
							continue;

						String itemPath = item.uri;

						if (owner.audioCacheService.containsItem(itemPath))
						{
							CacheItem cacheItem = owner.audioCacheService.getItem(itemPath);

							if (cacheItem.downloaded)
							{
								// Flag set and file present is the only case that leaves a
								// downloaded record unchanged.
								if (checkFiles && owner.isCachedFileOnDisk(cacheItem.fileName))
									continue;

								owner.audioCacheService.setDownloaded(itemPath, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;

								if (checkFiles && owner.isCachedFileOnDisk(cacheItem.fileName))
									owner.audioCacheService.setDownloaded(itemPath, true);
								else
									owner.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.NONE);
							}

							// Reached for every cached item not skipped above, so one fix is
							// enough to make the pass report a change.
							changed = true;
						}
					}
				}
			}
			else if (owner.playlist != null)
			{
				AudioCacheService cache = owner.audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Boolean changed)
		{
			// Runs on the UI thread; the adapter is redrawn only for a completed pass that changed
			// something.
			if (!isCancelled() && changed && owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Handles the playlist manager's replies; a loaded or expanded playlist replaces `playlist`,
	 * gets its modes reapplied and is pushed to the list and, where allowed, to the player.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.brisarix.Radio234030.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// True when the player has no playlist or one with the same tracks; only then is
				// the new playlist handed to it below, so a player busy with another playlist
				// keeps it.
				boolean serviceHasPlaylist = audioService != null;

				if (serviceHasPlaylist)
				{
					Playlist svc = audioService.getPlaylist();

					if (svc != null)
						serviceHasPlaylist = svc.isSameAs(playlist);
					else
						serviceHasPlaylist = true;
				}

				// Repeat is always reset to OFF on load, while shuffle comes from getPlaylistMode,
				// so a saved shuffle choice survives a reload.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode mode = getPlaylistMode();
				Playlist loadedPlaylist = Radio234030_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;
					// onTrackListStub runs after `playlist` is replaced, so inside it `playlist`
					// and the new playlist are the same object.
					onTrackListStub(playlist);
					updatePlaylistView();
					savePlaylistToFile();

					if (serviceHasPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackState();

					if (audioService != null)
					{
						if (isPlayingThisPlaylist())
						{
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							{
								if (blinkHelper != null)
									blinkHelper.start();
							}
						}
					}
				}
			}
			else if ("com.brisarix.Radio234030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A failed load falls back to rebuilding the playlist from resources, which also
				// shows refresh progress.
				loadPlaylistFromFile();
			}
			else if ("com.brisarix.Radio234030.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same hand-over as the loaded case, but without an explicit save here because the
				// EXPAND request already asked for a save, and progress is always hidden at the
				// end.
				boolean serviceHasPlaylist = audioService != null;

				if (serviceHasPlaylist)
				{
					Playlist svc = audioService.getPlaylist();

					if (svc != null)
						serviceHasPlaylist = svc.isSameAs(playlist);
					else
						serviceHasPlaylist = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode mode = getPlaylistMode();
				Playlist loadedPlaylist = Radio234030_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;
					onTrackListStub(playlist);
					updatePlaylistView();

					if (serviceHasPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshProgress();
			}
			else if ("com.brisarix.Radio234030.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.brisarix.Radio234030.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING has a
				// visible effect, hiding the refresh progress.
				String status = intent.getStringExtra("com.brisarix.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					PlaylistStatus ps = PlaylistStatus.valueOf(status);

					switch (ps)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshProgress();
							return;

						default:
							return;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.brisarix.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.brisarix.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// Used by the track info task callbacks.
	static void access$3100(Radio234030 radio, AudioItem item, StreamStats stats)
	{
		radio.showTrackInfo(item, stats);
	}

	/**
	 * Yields "radio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds share text as title plus parenthesised details, for example title "Song", artist "A",
	 * no album, year "1999" gives "Song (A, 1999)", followed by a space and the URI when the item
	 * allows sharing it; with no title only the URI is used; the result is always wrapped in the
	 * listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";

					if (hasArtist)
					{
						details += artist;

						if (hasAlbum)
							details += ", " + album;

						if (hasYear)
							details += ", " + year;
					}
					else if (hasAlbum)
					{
						details += album;

						if (hasYear)
							details += ", " + year;
					}
					else if (hasYear)
						details += year;

					title = details + ")";
				}

				if (item.shouldShareUri())
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				else
					text = title;
			}
			else
			{
				String uri = item.uri;

				if (uri != null && uri.length() > 0)
					text = item.uri;
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * False for a null or empty name or when the cache service is not bound; otherwise checks the
	 * path the cache service maps the file name to.
	 */
	private boolean isCachedFileOnDisk(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Hands a newly loaded playlist to the player while carrying over the player's current track
	 * and playback state; returns early, leaving the player alone, when its playlist is a
	 * different object with different tracks.
	 */
	private void onTrackListStub(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepare();

				if (!servicePlaylist.equals(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					// find the service's current track in the new playlist
					int index = servicePlaylist.getCurrentIndex();

					// Recomputes the index when the player's stored index does not point at its
					// current item, trying an item match first and then a URI match; -1 fails
					// isValidIndex and leaves the new playlist's index unchanged.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();

						if (current != null)
						{
							index = newPlaylist.indexOf(current);

							if (index == -1)
								index = newPlaylist.indexOfUri(current.uri);
						}
						else
							index = -1;
					}

					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Registers a playlist built from path, modes and id as the manager's current one, then asks
	 * the manager to EXPAND it from the four resource arrays and save the result under
	 * PLAYLIST_FILENAME; progress shows until PLAYLIST_EXPANDED or an ERROR arrives.
	 */
	private void loadPlaylistFromFile()
	{
		Intent intent = new Intent("com.brisarix.Radio234030.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio234030_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio234030/radio_playlist_804846_516441_234030";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio234030_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.brisarix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio234030_track_files);
		intent.putExtra("com.brisarix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio234030_track_titles);
		intent.putExtra("com.brisarix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio234030_track_descriptions);
		intent.putExtra("com.brisarix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio234030_track_types);
		intent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.brisarix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then scrolls to the row
	 * saved by savePlaylistPosition and runs the same one-time auto-play checks as
	 * onServiceConnected, so whichever of service and playlist arrives last triggers playback.
	 */
	private void updatePlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio234030));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

		if (settings != null)
		{
			int listIndex = settings.getInt(PREF_LIST_INDEX, 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null)
		{
			boolean serviceHasPlaylist = false;

			if (autoPlayTrack >= 0)
			{
				serviceHasPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// use the requested track number
				if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist))
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else
			{
				// With neither an explicit track nor a pending auto-play there is nothing to
				// start, and autoPlayPending is left as it is.
				if (!autoPlayPending)
					return;

				serviceHasPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// use the first track
				if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist))
					playTrack(0);
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Looks for the shuffle mode in order: saved preference, current playlist, player, then
	 * SEQUENTIAL; a stored name must match a ShuffleMode constant or valueOf throws.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		String savedMode = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREF_PLAYLIST_MODE, null);
		if (savedMode != null)
			mode = Playlist.ShuffleMode.valueOf(savedMode);

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else
			{
				if (audioService != null)
					mode = audioService.getShuffleMode();
				else
					mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row, or 0 when there is none, such as an empty list or a row
	 * taller than the screen, plus the playlist's state and current index; commit writes
	 * synchronously before onPause returns.
	 */
	private void savePlaylistPosition()
	{
		if (layoutManager != null)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisible == RecyclerView.NO_POSITION)
				firstVisible = 0;

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();

				if (editor != null)
				{
					editor.putInt(PREF_LIST_INDEX, firstVisible);

					if (playlist != null)
					{
						editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so the check always passes
	 * there.
	 */
	private boolean canWriteSystemSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * A missing TelephonyManager counts as having a radio, so ringtone options are not hidden in
	 * that case.
	 */
	private boolean hasCellularRadio()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The playlist is registered with the manager before the service starts, so the SAVE request
	 * saves this exact instance.
	 */
	private void savePlaylistToFile()
	{
		Intent intent = new Intent("com.brisarix.Radio234030.PlaylistManager.action.SAVE", null, this, Radio234030_PlaylistManager.class);
		intent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio234030_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * First permission step: remembers the action and row, then offers the system write-settings
	 * screen; its result arrives in onActivityResult with request code 50, and a refusal or cancel
	 * forgets the pending action.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex)
	{
		permissionRequestCode = requestCode;
		pendingTrackIndex = itemIndex;

		final String message = getString(R.string.write_settings_permission_request);

		showPermissionDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.brisarix"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the `which` argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Second permission step: without storage permission it either explains first or asks
	 * directly, with the grant handled in onRequestPermissionsResult; with permission already held
	 * it performs the action at once and clears the pending state.
	 */
	private void setRingtoneWithPermission(int requestCode, int itemIndex)
	{
		permissionRequestCode = requestCode;
		pendingTrackIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				final String message = getString(R.string.file_save_permission_request);

				showPermissionDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the field rather than the parameter, which holds the same
								// value because it was set at the top of the method.
								ActivityCompat.requestPermissions(Radio234030.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		}
		else
		{
			switch (requestCode)
			{
				case NET_RINGTONE_REQUEST_CODE:
					setRingtoneForTrack(itemIndex, TYPE_RINGTONE);
					break;

				case NET_NOTIFICATION_REQUEST_CODE:
					setRingtoneForTrack(itemIndex, TYPE_NOTIFICATION);
					break;

				case NET_ALARM_REQUEST_CODE:
					setRingtoneForTrack(itemIndex, TYPE_ALARM);
					break;
			}

			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The group id chosen here selects the action in onContextItemSelected and the item id carries
	 * the row position; rows whose item is null still get the ringtone, alarm and share entries
	 * but no info entry.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// ringtones are only offered on devices with a phone radio
			if (ringtoneEnabled && hasCellularRadio())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Negative positions, such as a row that has no adapter position, are ignored.
	 */
	@Override
	public final void onTrackClick(int position)
	{
		if (position < 0)
			return;

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Request code 50 matches the write-settings screen; if the grant now holds and an action is
	 * pending, the flow continues to the storage-permission step, otherwise the pending action is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSystemSettings())
			{
				if (permissionRequestCode != -1 && pendingTrackIndex != -1)
					setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
			}
			else
			{
				permissionRequestCode = -1;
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

	/**
	 * The play button hands the whole playlist to the player and starts the current index, or 0
	 * when there is no playlist; pause and stop only send the matching action to the player.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = 0;

				if (playlist != null)
					trackIndex = playlist.getCurrentIndex();

				intent.putExtra("com.brisarix.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.brisarix.extra.PLAYER_TYPE", 3);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the player is on this playlist the player moves to the previous or next track;
			// otherwise only the local cursor moves and the list is redrawn, without starting
			// playback.
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles by the effective mode from getPlaylistMode, so the first tap follows the
			// saved preference rather than only the playlist field.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF; a missing playlist or mode counts as
			// OFF.
			switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
			{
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

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position set in onCreateTrackMenu; -1 means no row and goes to
		// the superclass.
		int index = item.getItemId();

		if (index == -1)
			return super.onContextItemSelected(item);

		int group = item.getGroupId();

		switch (group)
		{
			// Groups 1 to 3 go through the write-settings check first and the storage check
			// second, and only when the matching option is enabled.
			case 1:
				{
					if (ringtoneEnabled)
					{
						if (canWriteSystemSettings())
							setRingtoneWithPermission(NET_RINGTONE_REQUEST_CODE, index);
						else
							requestWriteSettingsPermission(NET_RINGTONE_REQUEST_CODE, index);
					}
				}
				break;

			case 2:
				{
					if (notificationEnabled)
					{
						if (canWriteSystemSettings())
							setRingtoneWithPermission(NET_NOTIFICATION_REQUEST_CODE, index);
						else
							requestWriteSettingsPermission(NET_NOTIFICATION_REQUEST_CODE, index);
					}
				}
				break;

			case 3:
				{
					if (alarmEnabled)
					{
						if (canWriteSystemSettings())
							setRingtoneWithPermission(NET_ALARM_REQUEST_CODE, index);
						else
							requestWriteSettingsPermission(NET_ALARM_REQUEST_CODE, index);
					}
				}
				break;

			case 4:
				{
					if (shareEnabled)
					{
						Intent intent = null;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);

							if (audioItem != null)
							{
								String listeningTo = buildNowPlayingText(audioItem);

								// The fallback names the station when the built text is empty.
								if (listeningTo.length() == 0)
									listeningTo = getString(R.string.listening_to, StationNames.getStationName(this, stationId));

								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (intent != null)
							startActivity(intent);
					}
				}
				break;

			// Only stores the item and opens the progress dialog; onPrepareDialog starts the
			// actual fetch for pendingItem.
			case 6:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							pendingItem = audioItem;
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				}
				break;

			// Download-then-play: the play request is wrapped in a PendingIntent that the cache
			// service fires once the file is ready, and a second PendingIntent lets the player
			// reload the saved playlist; fresh request codes from IdGenerator keep the two
			// PendingIntents from matching each other.
			case 11:
				{
					// download and play
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null)
						{
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								int randomId = IdGenerator.next();
								Playlist ref = playlist;
								String trackName = audioItem.title;
								Intent intent = new Intent("com.brisarix.audio.action.PLAY", null, this, AudioService.class);
								intent.putExtra("com.brisarix.extra.TRACK_INDEX", index);
								intent.putExtra("com.brisarix.extra.PLAYER_TYPE", 3);

								if (ref != null)
									intent.putExtra("com.brisarix.extra.PLAYLIST_ID", ref.id);

								intent.putExtra("com.brisarix.extra.PLAYLIST_MANAGER_PREFIX", Radio234030_PlaylistManager.getActionPrefix());

								if (trackName != null && !trackName.isEmpty())
									intent.putExtra("com.brisarix.extra.TITLE", trackName);

								Intent fileLoadIntent = Radio234030_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
								PendingIntent fileLoadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), fileLoadIntent, 0);
								intent.putExtra("com.brisarix.extra.PLAYLIST_LOAD_INTENT", fileLoadPendingIntent);

								PendingIntent pendingIntent = PendingIntent.getService(this, randomId, intent, 0);

								if (pendingIntent != null)
								{
									// Uses the bound cache service when available, otherwise
									// starts it with a DOWNLOAD intent carrying the same URI and
									// autoplay intent.
									if (audioCacheService != null)
										audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
									else
									{
										Intent downloadIntent = new Intent("com.brisarix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.brisarix.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.brisarix.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.brisarix.extra.AUTOPLAY_INTENT", pendingIntent);
										this.startService(downloadIntent);
									}

									getAnalyticsEventName();
									getActivityTitleForAnalytics();
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									return true;
								}
							}
						}
					}
				}
				break;

			// Plain download without autoplay, with the same bound-or-start fallback as the case
			// above.
			case 12:
				{
					// download
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null)
						{
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								if (audioCacheService != null)
									audioCacheService.download(audioItem.uri);
								else
								{
									Intent downloadIntent = new Intent("com.brisarix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.brisarix.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.brisarix.extra.AUTOPLAY", false);
									this.startService(downloadIntent);
								}
							}
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; there is no intent fallback here.
			case 13:
				{
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null)
							audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 14:
			case 15:
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the chosen row is the current track of the playlist the
			// player holds; other rows do nothing.
			case 16:
				{
					// pause
					if (audioService != null && playlist != null)
					{
						boolean sameTracks = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

						if (sameTracks)
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
				}
				break;

			case 17:
				{
					// stop
					if (audioService != null && playlist != null)
					{
						boolean sameTracks = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

						if (sameTracks)
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
				}
				break;

			// Resets saved progress for the row's URI to 0; if that row is playing, playback is
			// stopped directly on the service first, and the list is redrawn only when something
			// was reset.
			case 18:
				{
					boolean didSomething = false;

					// reset
					if (audioService != null && playlist != null)
					{
						boolean sameTracks = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

						if (sameTracks)
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();

							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getUri(index), 0);

							didSomething = true;
						}
						else
						{
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(index), 0);
								didSomething = true;
							}
						}

						if (didSomething)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				{
					// delete
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null)
						{
							if (audioCacheService != null)
								audioCacheService.deleteItem(audioItem.uri);
							else
							{
								Intent deleteIntent = new Intent("com.brisarix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.brisarix.extra.FROM_URI", audioItem.uri);
								this.startService(deleteIntent);
							}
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
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and a phone radio for the ringtone type only, since notification and alarm sounds skip that
	 * check; then hands item, folder and type to SetRingtoneService.
	 */
	private void setRingtoneForTrack(int index, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			String status = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, status, Toast.LENGTH_LONG).show();
		}
		else
		{
			if (playlist != null)
			{
				AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(Radio234030.this, message, Toast.LENGTH_LONG).show();
					}
					else
					{
						if (hasCellularRadio() || ringtoneType != TYPE_RINGTONE)
						{
							String audioFolder = playlist.folder;
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.brisarix.SetRingtoneService.AUDIO_ITEM", item);
							ringtoneIntent.putExtra("com.brisarix.SetRingtoneService.AUDIO_FOLDER", audioFolder);
							ringtoneIntent.putExtra("com.brisarix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(ringtoneIntent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Turns a type flag into its display name; for example TYPE_ALARM gives the alarm_sound
	 * string.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int stringId = -1;

		switch (ringtoneType)
		{
			case TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;

			case TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;

			case TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(stringId);
	}

	/**
	 * Builds the controls, restores saved dialog and refresh state, works out auto-play from the
	 * launch intent, and then either loads the playlist through the manager or builds it directly
	 * from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio234030_activity_title);
		boolean getTrackInfo = false;
		ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);

		if (musicStub != null)
		{
			// The controls stub is inflated before the buttons are looked up because they live in
			// the inflated layout; NO_ID keeps the id of the inflated layout's own root.
			musicStub.setLayoutResource(R.layout.radio_controls);
			musicStub.setInflatedId(View.NO_ID);
			View inflated = musicStub.inflate();

			if (inflated == null)
				musicStub.setVisibility(View.GONE);
		}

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

		// The layout is expected to contain the recycler id, since the view is used without a null
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1)
			stationId = StationNames.getStationId(this);

		// A restored fetch counts as showing track info, which later shortens the playlist load's
		// maximum age to 0.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			getTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);

			if (pendingItem != null)
				getTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);

			if (statusText != null)
				setTitleText(statusText);

			refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			refreshPending = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		boolean fromNotification = false;
		Intent intent = getIntent();

		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play is pending only on a first launch that did not come from a notification;
		// recreation never replays it.
		autoPlayPending = (savedInstanceState != null ? false : (fromNotification ? false : true));

		// When no load is running, an expandable playlist is requested through the manager, with
		// maxAge 0 while a track-info dialog is being restored and MAX_AGE_MS otherwise, and a
		// plain one is built straight from the resource arrays and shown at once.
		if (!Radio234030_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio234030_track_types, R.array.Radio234030_track_files);

			if (playlistExpandable)
			{
				refreshPending = true;
				long maxAge = 0;

				if (!showingTrackInfo && !getTrackInfo)
					maxAge = Radio234030_PlaylistManager.MAX_AGE_MS;

				Intent loadIntent = new Intent("com.brisarix.Radio234030.PlaylistManager.action.LOAD", null, this, Radio234030_PlaylistManager.class);
				loadIntent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
				loadIntent.putExtra("com.brisarix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio234030/radio_playlist_804846_516441_234030";
				builder = builder.fromResources(this, R.array.Radio234030_track_files, R.array.Radio234030_track_titles, R.array.Radio234030_track_descriptions, R.array.Radio234030_track_types);
				builder.expandMode = (Playlist.ExpandMode.AUTOMATIC);
				builder.shuffleMode = (getPlaylistMode());
				builder.repeatMode = (Playlist.RepeatMode.OFF);
				builder.id = (getClass().getName());
				playlist = builder.build();

				updatePlaylistView();
			}
		}
		else
		{
			// A load is already running, so only the flags are rebuilt on a fresh start and
			// progress is shown if the manager is expanding.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio234030_track_types, R.array.Radio234030_track_files);
				refreshPending = playlistExpandable;
			}

			if (Radio234030_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			lastRotation = display.getRotation();

		// -1 makes applyThemeColor resolve the text colour from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * The track-info view is kept in trackInfoView so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position; both ways of closing the dialog clear
	 * showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case TRACK_INFO_DIALOG:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();

			case GETTING_TRACK_INFO_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancelling the progress dialog cancels the fetch and removes the dialog, so the
				// next showDialog builds it again and onPrepareDialog starts a new fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});

				return progressDialog;

			default:
				break;
		}

		return super.onCreateDialog(id);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// load the ads here
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh saves the list position before re-expanding the playlist so the list can scroll back
	 * to it afterwards.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Playlist.ShuffleMode sm;
		Playlist.RepeatMode rm;
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				savePlaylistPosition();
				loadPlaylistFromFile();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					rm = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(rm, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					rm = Playlist.RepeatMode.OFF;
					setRepeatMode(rm, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					rm = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(rm, null);
					handled = true;
				}
				break;

			case R.id.share:
				{
					String listeningTo = "";

					// Prefers the player's now-playing text, ignoring the no_track placeholder,
					// then appends the current URI when shareable; without a current player track
					// it falls back to the playlist's current item and finally to the station
					// name.
					if (audioService != null && audioService.hasCurrentTrack())
					{
						String title = audioService.getNowPlayingText();

						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
							listeningTo = getString(R.string.listening_to, title);

						AudioItem item1 = audioService.getCurrentItem();

						if (item1 != null && item1.shouldShareUri())
						{
							if (listeningTo.length() > 0)
								listeningTo += " ";

							listeningTo += item1.uri;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						listeningTo = buildNowPlayingText(playlist.getCurrentItem());
					}

					if (listeningTo.length() == 0)
						listeningTo = getString(R.string.listening_to, StationNames.getStationName(this, stationId));

					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
					startActivity(intent);
				}

				handled = true;
				break;

			// handled stays false for both shuffle items, so after the mode changes the item is
			// still passed to the superclass.
			case R.id.shuffle_mode_off:
				sm = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(sm, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				sm = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(sm, null);
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;
			else
				return false;
		}

		return true;
	}

	/**
	 * If the menu item does not exist yet, the request is remembered in refreshInProgress and
	 * replayed by onCreateOptionsMenu.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		}
		else
			refreshInProgress = true;
	}

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		refreshInProgress = false;
	}

	/**
	 * Saves the list position on every pause so updatePlaylistView can restore it.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaylistPosition();
		configurationChanging = false;
	}

	/**
	 * For the info dialog each optional section hides its heading, rule and text when empty; for
	 * the progress dialog it starts the matching fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (TRACK_INFO_DIALOG == id)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView infoText = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (infoText != null)
				{
					String text = null;

					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						text = trackInfoTitle;
					else
						text = getString(R.string.track_has_no_title);

					infoText.setText(text);
				}

				View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
				View artistRule = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				boolean artistEmpty = (trackInfoArtist == null || trackInfoArtist.length() == 0);

				if (!artistEmpty)
				{
					if (artistLabel != null)
						artistLabel.setVisibility(View.VISIBLE);

					if (artistRule != null)
						artistRule.setVisibility(View.VISIBLE);

					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistLabel != null)
						artistLabel.setVisibility(View.GONE);

					if (artistRule != null)
						artistRule.setVisibility(View.GONE);

					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumLabel = trackInfoView.findViewById(R.id.album_heading);
				View albumRule = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				boolean albumEmpty = (trackInfoAlbum == null || trackInfoAlbum.length() == 0);

				if (!albumEmpty)
				{
					if (albumLabel != null)
						albumLabel.setVisibility(View.VISIBLE);

					if (albumRule != null)
						albumRule.setVisibility(View.VISIBLE);

					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumLabel != null)
						albumLabel.setVisibility(View.GONE);

					if (albumRule != null)
						albumRule.setVisibility(View.GONE);

					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearLabel = trackInfoView.findViewById(R.id.year_heading);
				View yearRule = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				boolean yearEmpty = (trackInfoYear == null || trackInfoYear.length() == 0);

				if (!yearEmpty)
				{
					if (yearLabel != null)
						yearLabel.setVisibility(View.VISIBLE);

					if (yearRule != null)
						yearRule.setVisibility(View.VISIBLE);

					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearLabel != null)
						yearLabel.setVisibility(View.GONE);

					if (yearRule != null)
						yearRule.setVisibility(View.GONE);

					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				boolean metadataEmpty = (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0);

				if (!metadataEmpty)
				{
					if (shoutcastLabel != null)
						shoutcastLabel.setVisibility(View.VISIBLE);

					if (shoutcastRule != null)
						shoutcastRule.setVisibility(View.VISIBLE);

					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastLabel != null)
						shoutcastLabel.setVisibility(View.GONE);

					if (shoutcastRule != null)
						shoutcastRule.setVisibility(View.GONE);

					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
				View descriptionRule = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				boolean descriptionEmpty = (trackInfoDescription == null || trackInfoDescription.length() == 0);

				// An empty description returns early, which also skips restoring the scroll
				// position.
				if (descriptionEmpty)
				{
					if (descriptionLabel != null)
						descriptionLabel.setVisibility(View.GONE);

					if (descriptionRule != null)
						descriptionRule.setVisibility(View.GONE);

					if (descriptionView != null)
						descriptionView.setVisibility(View.GONE);

					return;
				}
				else
				{
					if (descriptionLabel != null)
						descriptionLabel.setVisibility(View.VISIBLE);

					if (descriptionRule != null)
						descriptionRule.setVisibility(View.VISIBLE);
				}

				if (descriptionView != null)
				{
					descriptionView.setText(trackInfoDescription);
					descriptionView.setVisibility(View.VISIBLE);
					final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

					if (scroll != null)
					{
						// restore the saved scroll position once laid out
						scroll.post(new Runnable()
						{
							@Override
							public final void run()
							{
								scroll.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		}
		else if (GETTING_TRACK_INFO_DIALOG == id)
		{
			if (pendingItem != null)
			{
				final AudioItem item = pendingItem;

				// Live streams fetch stream metadata when isNewBadHtml allows it; otherwise the
				// dialog opens at once with empty stats.
				if (item.type.isLiveStream())
				{
					if (isNewBadHtml(item.uri))
					{
						pendingItem = item;
						currentTask = new MetadataFetchTask(new Radio234030MetadataCallback(this, item));
						currentTask.execute(new String[]{item.uri});
					}
					else
						showTrackInfo(item, StreamStats.empty());
				}
				else
				{
					pendingItem = item;
					Radio234030TrackInfoCallback callback = new Radio234030TrackInfoCallback(this, item);

					// Assets open relative to the playlist folder, for example folder "music" and
					// URI "a.mp3" give "music/a.mp3"; an empty folder keeps the URI as is; other
					// items are read by StreamInfoTask.
					if (item.isAsset())
					{
						currentTask = new AssetInfoTask(callback);

						try
						{
							AssetManager assets = getAssets();
							String filePath = item.uri;
							String playlistPath = playlist.folder;

							if (playlistPath != null && !"".equals(playlistPath))
								filePath = playlistPath + "/" + filePath;

							AssetFileDescriptor afd = assets.openFd(filePath);

							((AssetInfoTask) currentTask).execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							currentTask = null;
							pendingItem = null;

							if (handler != null)
								handler.post(new Radio234030TrackInfoRunnable(this, item));
						}
					}
					else
					{
						currentTask = new StreamInfoTask(callback);
						currentTask.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// With no pending item, Radio234030TrackErrorRunnable is posted.
				if (handler != null)
					handler.post(new Radio234030TrackErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Forces share to show as an icon, and keeps refresh only while refreshPending, storing it so
	 * show and hide refresh progress can expand or collapse it later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		MenuItem item;

		if (shareMenuVisible)
		{
			item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (refreshPending)
		{
			item = menu.findItem(R.id.refresh);
			this.refreshMenuItem = item;

			if (refreshInProgress)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * A grant for one of the three ringtone codes performs the action for the remembered row; a
	 * denial ends silently; the pending state is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case NET_RINGTONE_REQUEST_CODE:
			case NET_NOTIFICATION_REQUEST_CODE:
			case NET_ALARM_REQUEST_CODE:
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						switch (requestCode)
						{
							case NET_RINGTONE_REQUEST_CODE:
								setRingtoneForTrack(pendingTrackIndex, TYPE_RINGTONE);
								break;

							case NET_NOTIFICATION_REQUEST_CODE:
								setRingtoneForTrack(pendingTrackIndex, TYPE_NOTIFICATION);
								break;

							case NET_ALARM_REQUEST_CODE:
								setRingtoneForTrack(pendingTrackIndex, TYPE_ALARM);
								break;
						}
					}
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
			AdManager.refresh();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll position is read from the live view only while the dialog is showing; otherwise
	 * no scroll key is written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);

		outState.putString(LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scroll = trackInfoView.findViewById(R.id.scrollview);

				if (scroll != null)
				{
					trackInfoScrollY = scroll.getScrollY();
					outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}

		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
		outState.putBoolean(NEED_REFRESH_ACTION, refreshPending);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * serviceBinding prevents a second bind while the first is still connecting; all receivers go
	 * through LocalBroadcastManager, so they only receive broadcasts sent inside this process.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playbackMode = PodcastPreferences.getPlaybackMode(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.brisarix.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.brisarix.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			bindService(new Intent("com.brisarix.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brisarix.broadcast.STATE_CHANGED");
			filter.addAction("com.brisarix.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brisarix.broadcast.POSITION_CHANGED");
			filter.addAction("com.brisarix.broadcast.TRACK_CHANGED");
			filter.addAction("com.brisarix.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brisarix.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brisarix.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brisarix.Radio234030.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brisarix.Radio234030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brisarix.Radio234030.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brisarix.Radio234030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brisarix.Radio234030.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Effective only when audioService is already set, because binding reports back later
		// through onServiceConnected.
		refreshPlaybackState();
	}

	/**
	 * Updates title, time and buttons only when the player is on this playlist; the title is set
	 * only while trackTitleView is null, which onStop and playTrack arrange, and the one-second
	 * progress loop starts only while playing.
	 */
	private void refreshPlaybackState()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
					setTitleText(audioService.getNowPlayingText());

				int position = audioService.getPosition();

				if (position != -1)
					setTimeText(TimeFormatter.format(position));
				else
					setTimeText("0:00");

				if (audioService.isPlaying())
				{
					if (timeCurrentView != null)
						timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			}
			else
				setTimeText("0:00");

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the sync, unbinds
	 * both services, unregisters the receivers and drops view references so they are looked up
	 * again after restart.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio234030_PlaylistManager.isSaving(this))
			savePlaylistToFile();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * A swatch of -1 leaves the controls' background alone but still applies the text colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor)
	{
		if (swatch != -1)
		{
			toolbarColor = swatch;
			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);

			if (controlsView != null)
				controlsView.setBackgroundColor(toolbarColor);
		}

		applyThemeColor(textColor);
	}

	/**
	 * Clears the fetch state immediately; the dialog itself is built later on the handler's
	 * thread.
	 */
	void showTrackInfo(AudioItem audioItem, StreamStats stats)
	{
		currentTask = null;
		pendingItem = null;

		if (handler != null)
			handler.post(new TrackInfoRunnable(audioItem, stats));
	}

	/**
	 * Fills the track-info fields from the item and optional stream stats, then shows the info
	 * dialog; its own pendingItem field hides the activity's field of the same name.
	 */
	private final class TrackInfoRunnable
		implements Runnable
	{
		private AudioItem pendingItem;
		private StreamStats stats;

		TrackInfoRunnable(AudioItem item, StreamStats streamStats)
		{
			pendingItem = item;
			stats = streamStats;
		}

		@Override
		public final void run()
		{
			// Removing the progress dialog first keeps it from staying under the info dialog.
			removeDialog(GETTING_TRACK_INFO_DIALOG);
			String shoutcast = "";

			if (stats != null && stats != StreamStats.empty())
			{
				String br = System.getProperty("line.separator");

				// A non-empty song title is placed under the item title after a blank line, for
				// example "Station", blank line, "Tune"; the stats become five lines: status,
				// listeners, peak, maximum, bitrate.
				if (stats.getSongTitle().length() > 0)
					trackInfoTitle = pendingItem.title + br + br + stats.getSongTitle();
				else
					trackInfoTitle = pendingItem.title;

				shoutcast = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
				shoutcast += br;
				shoutcast += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
				shoutcast += br;
				shoutcast += getString(R.string.metadata_peak_listeners, stats.peakListeners);
				shoutcast += br;
				shoutcast += getString(R.string.metadata_max_listeners, stats.maxListeners);
				shoutcast += br;
				shoutcast += getString(R.string.metadata_bitrate, stats.bitrate);
			}
			else
				trackInfoTitle = pendingItem.title;

			trackInfoShoutcast = shoutcast;
			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoYear = "";
			trackInfoDescription = pendingItem.description;
			trackInfoScrollY = 0;
			showingTrackInfo = true;

			showDialog(TRACK_INFO_DIALOG);
			isNewBadHtml(pendingItem.uri);
		}
	}

	/**
	 * False for null; true whenever the value differs from lastBadHtml, so with lastBadHtml null
	 * any non-null URI gives true.
	 */
	private boolean isNewBadHtml(String html)
	{
		return (html != null ? !html.equals(lastBadHtml) : false);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Exactly one of play and pause is visible: pause only while playing a track from this
	 * playlist, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean isPlaying = (playing ? (isPlayingThisPlaylist() ? true : false) : false);

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);

		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * Records the text in statusText even when the view is missing, so it can still be saved and
	 * compared later.
	 */
	private void setTitleText(String text)
	{
		statusText = text;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Ignores every broadcast while the player is on another playlist; a state change updates the
	 * controls, then syncs the cache and redraws the list.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				return;

			if ("com.brisarix.broadcast.STATE_CHANGED".equals(action))
			{
				String currentState = intent.getStringExtra("com.brisarix.extra.STATE");
				intent.getIntExtra("com.brisarix.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant, or valueOf throws.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(currentState);

				switch (state)
				{
					case Preparing:
						if (audioService != null)
							setTitleText(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);

						if (blinkHelper != null && timeCurrentView != null)
						{
							blinkHelper.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);

						setTimeText("0:00");
						break;

					case Playing:
						refreshPlaybackState();
						updatePlayPauseButtons(true);

						if (blinkHelper != null && timeCurrentView != null)
						{
							blinkHelper.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);

						if (blinkHelper != null)
							blinkHelper.start();
						break;

					// After a stop the title is cleared unless it already shows no_track, so a
					// notice set by NOW_PLAYING_TEXT_CHANGED is kept.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);

						setTimeText("0:00");
						updatePlayPauseButtons(false);

						if (blinkHelper != null && timeCurrentView != null)
						{
							blinkHelper.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
								setTitleText("");
						}
						break;

					default:
						break;
				}

				syncCache();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.brisarix.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing extra counts as position 0.
					int position = intent.getIntExtra("com.brisarix.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.brisarix.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.brisarix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.brisarix.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no_track string; text that arrives after the player has
				// stopped and cleared the title is blanked so the old title does not come back.
				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					// a stop has already been processed
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}
				else
				{
					nowPlayingText = getString(R.string.no_track);
				}

				setTitleText(nowPlayingText);
			}
			else if ("com.brisarix.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.brisarix.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.brisarix.extra.ERROR_MESSAGE");

				if (error != null)
					setTitleText(error);
			}
		}
	}

	/**
	 * Sets the mode on both the screen's playlist and the player's playlist, which may be
	 * different objects, and saves it for getPlaylistMode; the options menu passes null text so no
	 * toast appears.
	 */
	private void setShuffleMode(Playlist.ShuffleMode sm, String text)
	{
		if (playlist != null)
			playlist.shuffleMode = sm;

		Playlist pl = (audioService != null ? audioService.getPlaylist() : null);

		if (pl != null)
			pl.shuffleMode = sm;

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, sm.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0)
			showToast(text);
	}

	/**
	 * Applies the mode through the player and the local playlist and saves its name under
	 * PREF_REPEAT_MODE; a toast appears only for non-empty text.
	 */
	private void setRepeatMode(Playlist.RepeatMode rm, String text)
	{
		if (audioService != null)
			audioService.setRepeatMode(rm);

		if (playlist != null)
			playlist.repeatMode = rm;

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, rm.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0)
			showToast(text);
	}

	/**
	 * The cursor moves even when no player is bound; playback needs an adapter item at that index
	 * and a service, and trackTitleView is cleared so refreshPlaybackState writes the new title.
	 */
	private void playTrack(int index)
	{
		// play the track at the index; will change the current track in playlist
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(index) : null);

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.brisarix.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;

			// Without a bound player, binds using the same play intent so onServiceConnected
			// refreshes the screen once connected.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				refreshPlaybackState();
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Reuses one Toast so quick repeated toggles replace its text instead of queueing several
	 * messages.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * With -1 the text colour is read from the toolbar theme, and if that theme attribute is 0 the
	 * previous toolbarTextColor is kept; the colour then tints play, pause and stop and colours
	 * the title and time text.
	 */
	private void applyThemeColor(int themeColor)
	{
		if (themeColor == -1)
		{
			int toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

			if (toolbarThemeAttr != 0)
			{
				themeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeAttr));
				toolbarTextColor = themeColor;
			}
		}
		else
			toolbarTextColor = themeColor;

		themeAccentColor = toolbarTextColor;
		int toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

		if (toolbarThemeAttr != 0)
			themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarThemeAttr), toolbarTextColor);

		ImageView play = (ImageView) findViewById(R.id.play);

		if (play != null)
			play.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView) findViewById(R.id.pause);

		if (pause != null)
			pause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView) findViewById(R.id.track_title);

		if (trackTitle != null)
			trackTitle.setTextColor(toolbarTextColor);

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setTextColor(toolbarTextColor);

		ImageView stopButton = (ImageView) findViewById(R.id.stop);

		if (stopButton != null)
			stopButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio234030_activity_title);
	}

	/**
	 * Reads the parent class names from the activity_000_classes array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		String[] classNames = getResources().getStringArray(R.array.activity_000_classes);

		return classNames;
	}

	/**
	 * The audio_main layout has to provide the recycler and music_controls ids that onCreate looks
	 * up.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
}
