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

public class Radio234042 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener
{
	// Parent activities
	private static AndromoActivity.AndromoPreferences parentChecker = new AndromoActivity.AndromoPreferences();
	private static boolean defaultEnabled = true;

	// Toolbar
	private int toolbarColor;

	// Intent extras
	int stationId = -1;

	// Permissions
	private int permissionRequestCode = -1;
	/**
	 * Pairs with permissionRequestCode to remember a ringtone-type request while a permission
	 * prompt is open. The codes used are 1 ringtone, 2 notification and 3 alarm, and -1 in either
	 * field means nothing is pending; both fields are reset once the request is handled or
	 * refused.
	 */
	private int permissionItemIndex = -1;

	// Broadcast Receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver field is null while unregistered. onStart creates and registers a receiver
	 * only when its field is null, and onStop unregisters it and nulls the field, so a receiver is
	 * never registered twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Obtained in onCreate; every receiver here registers through it, so only in-process
	 * broadcasts arrive.
	 */
	private LocalBroadcastManager localBroadcastManager;

	// Audio
	private AudioService audioService;
	/**
	 * Set by the cache connection callback and cleared in onStop after unbinding, so onStart binds
	 * the cache service only while this is false.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * Refreshed from PodcastPreferences.getPlaybackMode on each onStart.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;
	/**
	 * Last text written by setTrackTitle, stored even when no title view exists. It is saved in
	 * the bundle and compared with the no_track string to decide whether a stop should blank the
	 * title.
	 */
	private String statusText;

	// Cache
	private CacheSyncTask cacheSyncTask;

	// Metadata
	private View trackInfoView;
	/**
	 * True while the track info dialog (id 2) is meant to be visible; its OK and cancel handlers
	 * clear it. When it is true at creation, the playlist load is sent with a maximum age of 0
	 * instead of 24 hours.
	 */
	boolean trackInfoShowing;
	/**
	 * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog after recreation.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the contents shown by dialog 2. showTrackInfo fills them and
	 * onPrepareDialog hides the heading, line and text of every section whose string is null or
	 * empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched for dialog 3. It is saved as a Parcelable, so a recreated
	 * activity knows a fetch was under way and loads the playlist with a maximum age of 0.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running track-info task; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	BackgroundTask currentTask;

	// Misc
	private Toast toast = null;
	/**
	 * Whether the track resources need expansion through Radio234042_PlaylistManager rather than a
	 * static build; it decides whether onStop saves the playlist and onRestart refreshes ads.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate only for a fresh launch that did not come from a notification; the first
	 * track is then played once the service and playlist are both ready, and the flag is cleared
	 * after that attempt.
	 */
	private boolean autoPlayPending;
	/**
	 * Set while the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean configChanging;

	// Menus
	private MenuItem refreshMenuItem;

	// Playlists
	private Playlist playlist;

	// Resources
	private int textColor = 0xDFFFFFFF;
	/**
	 * Both colours start at the same default and are replaced in applyToolbarColor once a toolbar
	 * theme or swatch colour is known.
	 */
	private int accentColor = 0xDFFFFFFF;

	/**
	 * serviceBound becomes true in onServiceConnected.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before bindService so that a second onStart during a pending connection does not bind
	 * again; onStop clears it together with serviceBound.
	 */
	private boolean serviceBinding = false;
	/**
	 * These four flags decide which entries onCreateTrackMenu and onContextItemSelected offer;
	 * with the values set here only the share entry is active.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Records a progress request that arrived before the refresh menu item existed;
	 * onCreateOptionsMenu replays it once the item is found.
	 */
	private boolean refreshAnimating;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;
	private boolean shareMenuVisible = true;

	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheDialog loadingDialog;
	/**
	 * Volatile because it is written and read from different threads. When a live stream's uri
	 * equals this value, dialog 3 shows empty stream stats instead of starting a metadata fetch.
	 * It is saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Flips on each blink tick, so the timer alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Created while the activity is constructed, so posted runnables run on that thread;
	 * track-info callbacks use it to reach the UI.
	 */
	private final Handler handler = new Handler();

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	private SeekBar seekBar;
	private TextView trackTitleView;  // track/bit text display
	private TextView timeCurrentView; // counter/elapsed text display
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Track index from the "AutoPlayTrack" launch extra, or -1 when none. It is consumed once, by
	 * whichever of the service connection or refreshPlaylistView sees both the playlist and the
	 * service first.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Callbacks for the AudioService binding: they capture the service, sync the controls,
	 * reconcile which playlist object the service and the list share, and run any pending
	 * auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			// The binder hands over the service through serviceRef; audioService is null-checked
			// below before the playlist logic uses it.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Syncs the title, timer and buttons before the playlist is reconciled; it does
			// nothing unless the service already holds this playlist.
			updatePlaybackUi();

			// update the play/pause button
			if (audioService != null)
			{
				// A service that is paused on this same playlist makes the timer blink, as the
				// Paused broadcast would.
				if (isPlayingPlaylist())
				{
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkController != null)
							blinkController.start();
					}
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with no playlist, or an empty one, receives this activity's playlist
				// with auto-start disabled, so nothing plays just because of the binding.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// the audio service has no playlist associated with it yet
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else
				{
					// use the playlist that was retrieved from audioService
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// An explicit auto-play index takes precedence over autoPlayPending. Both are
				// cleared so that a later reconnection does not start playback again.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					// The first track is started only if the service is stopped, or paused on a
					// different playlist; an ongoing or paused session of this playlist is left
					// alone.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
						playTrackAt(0);  // play first item
					autoPlayPending = false;
				}
			}
			// Every connection triggers a cache sync, since playback state affects the cache item
			// states.
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Callbacks for the AudioCacheService binding.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			// The shared cache file is selected before mergeAndDelete receives the
			// activity-specific file name, and a sync then runs against the newly available cache.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio234042_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Also drops the loading dialog reference, since it belongs to the lost cache session.
			cacheServiceBound = false;
			loadingDialog = null;
		}
	};

	/**
	 * Cancels any running sync before starting a new one, so only one CacheSyncTask updates the
	 * list at a time. A fresh task is created each call because an AsyncTask can execute only
	 * once, and its activity field is set before execute so doInBackground can read it.
	 */
	private void syncCache()
	{
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Each tick toggles the timer between visible and invisible. The Paused state starts it, and
	 * Preparing, Playing and Stopped stop it and force the timer visible.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable()
	{
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position and shows it. It reschedules itself every 1000 ms only while the
	 * service reports playing, so pausing or stopping ends the loop after one more tick. A
	 * position of -1 is shown as "0:00".
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				// seekBar is only found in the Stopped broadcast and is nulled in onStop, so this
				// branch runs only after a stop has been seen since the last onStart.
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
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					final int position = audioService.getPosition();

					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Static bridge that forwards straight to showTrackInfo.
	 */
	static void access$3100(Radio234042 radio, AudioItem item, StreamStats stats)
	{
		radio.showTrackInfo(item, stats);
	}

	// Callback from the track list
	@Override
	public void onTrackClick(int index)
	{
		// Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
		if (index < 0)
			return;

		playTrackAt(index);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	// Callback from the track list
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int itemIndex)
	{
		// Each entry's item id is the track index and its group id selects the action: 6 track
		// info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads both
		// back.
		if (playlist != null && playlist.isValidIndex(itemIndex))
		{
			AudioItem item = playlist.getItem(itemIndex);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs a phone radio; see isPhoneAvailable.
			if (ringtoneEnabled && isPhoneAvailable())
				menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);

			if (notificationEnabled)
				menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio234042_activity_title);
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
		// Delegates to the shared static checker with the "material" key.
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
		// 50 is the request code that requestWriteSettingsPermission uses for the system
		// write-settings screen. The result code says nothing about whether the grant happened, so
		// canWrite is checked again, and the stored request is replayed or discarded.
		if (requestCode == 50)
		{
			boolean canWriteSettings = canWriteSettings();

			if (canWriteSettings)
			{
				if (permissionRequestCode != -1 && permissionItemIndex != -1)
				{
					setAudioWithPermission(permissionRequestCode, permissionItemIndex);
				}
			}
			else
			{
				// permission not granted so forget about it
				permissionRequestCode = -1;
				permissionItemIndex = -1;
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
	public void onClick(View v)
	{
		if (v == null)
			return;

		final int id = v.getId();

		// Play hands this playlist to the service and starts playback at the playlist's current
		// index, or at 0 when there is no playlist, with player type 3.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent =
					new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				intent.putExtra("com.brisarix.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.brisarix.extra.PLAYER_TYPE", 3);
				startService(intent);

				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent =
					new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent =
					new Intent(audioService.getStopAction(), null, this, audioService.getClass());

				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service holds this playlist, the previous-track action goes to the service.
			// Otherwise only the local cursor moves and the list is redrawn, without any audio.
			if (isPlayingPlaylist())
			{
				Intent intent =
					new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			// Same split as the previous-track case: service action, or a local cursor advance
			// marked MANUAL.
			if (isPlayingPlaylist())
			{
				Intent intent =
					new Intent(audioService.getNextAction(), null, this, audioService.getClass());

				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between sequential and shuffle, based on the persisted mode from
			// currentPlaylistMode.
			if (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or mode
			// counts as OFF, so the first tap then selects ONE_TRACK.
			Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
				? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch (mode)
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

				default:
					break;
			}
		}
	}

	// Callback from the track list
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent = null;
		AudioItem audioItem;
		// The item id is the track index set when the menu was built; -1 means the item did not
		// come from a track menu and goes to the superclass.
		final int index = item.getItemId();

		if (index == -1)
			return super.onContextItemSelected(item);

		final int groupId = item.getGroupId();

		// Track info only records the item and shows dialog 3; onPrepareDialog starts the actual
		// fetch.
		if (groupId == 6)
		{
			if (playlist != null)
			{
				audioItem = playlist.getItem(index);

				if (audioItem != null)
				{
					audioItem.type.isLiveStream();
					pendingTrackItem = audioItem;
					showDialog(3);
				}
			}

			return true;
		}

		switch (groupId)
		{
			// Groups 1 to 3 first need the system write-settings grant. Without it the request is
			// parked and the user is sent to the settings screen; with it the storage permission
			// check follows in setAudioWithPermission.
			case 1:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						setAudioWithPermission(1, index);
					else
						requestWriteSettingsPermission(1, index);

					return true;
				}

				break;

			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
						setAudioWithPermission(2, index);
					else
						requestWriteSettingsPermission(2, index);

					return true;
				}

				break;

			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
						setAudioWithPermission(3, index);
					else
						requestWriteSettingsPermission(3, index);

					return true;
				}

				break;

			case 4:
				// Shares a plain-text description of the selected track through an ACTION_SEND
				// chooser, falling back to the station name when the description comes back empty.
				if (shareEnabled)
				{
					if (playlist != null)
					{
						audioItem = playlist.getItem(index);

						if (audioItem != null)
						{
							String text = describeNowPlaying(audioItem);

							if (text.length() == 0)
								text = getString(R.string.listening_to, StationNames.getStationName(this, stationId));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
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

					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}

				break;

			// Download-then-play for non-live, downloadable tracks. A PLAY intent for this track
			// is wrapped in a PendingIntent and given to the cache service, so playback can start
			// after the download. IdGenerator supplies distinct request codes, which keeps the
			// play and load PendingIntents from matching each other or earlier ones built with
			// equal intents.
			case 11:
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						int play_requestCode = IdGenerator.next();
						Playlist p = playlist;
						String title = audioItem.title;

						intent = new Intent("com.brisarix.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.brisarix.extra.TRACK_INDEX", index);
						intent.putExtra("com.brisarix.extra.PLAYER_TYPE", 3);

						if (p != null)
						{
							intent.putExtra("com.brisarix.extra.PLAYLIST_ID", p.id);
						}

						intent.putExtra("com.brisarix.extra.PLAYLIST_MANAGER_PREFIX",
							Radio234042_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty())
						{
							intent.putExtra("com.brisarix.extra.TITLE", title);
						}

						// A pending LOAD intent for the saved playlist file travels with the play
						// intent, so the service side can reload the playlist.
						Intent playlistLoadIntent =
							Radio234042_PlaylistManager.createLoadIntent(this, "Radio234042_playlist.json");

						int load_requestCode = IdGenerator.next();
						PendingIntent playlistLoadPendingIntent =
							PendingIntent.getService(this, load_requestCode, playlistLoadIntent, 0);

						intent.putExtra("com.brisarix.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);

						PendingIntent playPendingIntent = PendingIntent.getService(this, play_requestCode, intent, 0);

						if (playPendingIntent != null)
						{
							// A bound cache service is called directly; otherwise the same request
							// is sent as a DOWNLOAD intent that starts the service.
							if (audioCacheService != null)
							{
								audioCacheService.enqueueDownload(audioItem.uri,
									false, true, playPendingIntent);
							}
							else
							{
								intent = new Intent("com.brisarix.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.brisarix.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.brisarix.extra.AUTOPLAY", true);
								intent.putExtra("com.brisarix.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}

							analyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}

						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}

				break;

			// Download only, with autoplay false; it uses the bound service when available,
			// otherwise a DOWNLOAD intent.
			case 12:
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri);
							return true;
						}

						intent = new Intent("com.brisarix.AudioCache.action.DOWNLOAD", null,
							this.getApplicationContext(), AudioCacheService.class);

						intent.putExtra("com.brisarix.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.brisarix.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}

				break;

			// Cancelling needs the bound cache service; without it the case falls through and the
			// item is still reported as handled.
			case 13:
				if (playlist != null && audioCacheService != null)
				{
					audioItem = playlist.getItem(index);

					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}

				break;

			case 14:
			case 15:
				playTrackAt(index);

				analyticsEventName();
				getActivityTitleForAnalytics();
				return true;

			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service is using; otherwise nothing is sent.
			case 16:
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());

					startService(intent);
					return true;
				}

				break;

			case 17:
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());

					startService(intent);
					return true;
				}

				break;

			// Resets a track's stored progress to 0. If it is the service's current track,
			// playback is stopped first. The list is redrawn only when something changed and an
			// adapter exists.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean navigable = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					boolean updated = false;

					if (navigable)
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();

						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(index), 0);

						updated = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(index), 0);
						updated = true;
					}

					if (updated)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}

				break;

			// Removes the cached copy, directly when the cache service is bound or through a
			// DELETE intent otherwise.
			case 19:
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);

					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(audioItem.uri);
							return true;
						}

						intent = new Intent("com.brisarix.AudioCache.action.DELETE", null,
							this.getApplicationContext(), AudioCacheService.class);

						intent.putExtra("com.brisarix.extra.FROM_URI", audioItem.uri);
						startService(intent);
						return true;
					}
				}

				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Cases that break out of the switch still report the item as handled.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The broadcast manager must exist before onStart registers receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio234042_activity_title);

		// inflate layout for player
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(ViewStub.NO_ID);

			// if inflating failed, hide the stub
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Button fields are looked up only if still null and then wired to onClick.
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


		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1)
			stationId = StationNames.getStationId(this);

		boolean gettingTrackInfo = false;

		// Restores the track-info dialog contents, the status text and the refresh and expandable
		// flags. A non-null GettingTrackInfo item means a fetch was in progress.
		if (savedInstanceState != null)
		{
			this.trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

			this.pendingTrackItem =
				savedInstanceState.getParcelable("GettingTrackInfo");

			if (this.pendingTrackItem != null)
			{
				gettingTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");

			if (this.statusText != null)
			{
				setTrackTitle(this.statusText);
			}

			this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		boolean fromNotification = false;

		if (intent != null)
		{
			// get autoplay index
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play is armed only for a fresh launch that did not come from a notification; a
		// restored or notification launch keeps the current playback.
		this.autoPlayPending = savedInstanceState == null ? (!fromNotification ? true : false) : false;

		// Skipped while the playlist manager is already loading; that load's result will still
		// reach PlaylistManagerReceiver.
		if (!Radio234042_PlaylistManager.isLoading(this))
		{
			this.playlistExpandable =
				Playlist.isExpandable(this, R.array.Radio234042_track_types,
					R.array.Radio234042_track_files);

			if (this.playlistExpandable)
			{
				this.refreshNeeded = true;

				Intent playlistLoadIntent = new Intent("com.brisarix.Radio234042.PlaylistManager.action.LOAD",
					null, this, Radio234042_PlaylistManager.class);

				playlistLoadIntent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME",
					"Radio234042_playlist.json");
				long expiryInterval = 0;

				// The load allows a cached playlist up to 24 × 60 × 60 × 1000 = 86,400,000 ms old.
				// When track info was showing or being fetched, 0 is passed instead.
				if (!this.trackInfoShowing && !gettingTrackInfo)
					expiryInterval = 24 * 60 * 60 * 1000; // expire after 24 hours

				playlistLoadIntent.putExtra("com.brisarix.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryInterval);
				// Start the playlist manager with the LOAD action

				startService(playlistLoadIntent);
			}
			else
			{
				// This playlist is static
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio234042/radio_playlist_804846_516441_234042";

				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio234042_track_files,
					R.array.Radio234042_track_titles,
					R.array.Radio234042_track_descriptions,
					R.array.Radio234042_track_types);

				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = currentPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				this.playlist = resourceBuilder.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// On a fresh start during a load, expandability is recomputed because there is no
			// bundle to restore it from. A running expansion shows the refresh progress.
			if (savedInstanceState == null)
			{
				this.playlistExpandable =
					Playlist.isExpandable(this, R.array.Radio234042_track_types,
						R.array.Radio234042_track_files);

				this.refreshNeeded = this.playlistExpandable;
			}

			if (Radio234042_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColor to take the text colour from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			// Progress dialog shown while track info is fetched. Cancelling it cancels the task
			// and clears the pending item, and removeDialog makes the next showDialog(3) build a
			// new instance.
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});

				return progressDialog;

			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				// The info view is inflated once and kept in trackInfoView, so onPrepareDialog can
				// fill it and onSaveInstanceState can read its scroll offset.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							trackInfoShowing = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							trackInfoShowing = false;
						}
					})
					.create();

				return dialog;
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Only expandable playlists keep the refresh item. A progress request that came before the
		// menu existed is replayed here.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshAnimating)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any track-info fetch so it stops working for a destroyed activity.
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}

		this.pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final int id = item.getItemId();
		boolean success = false;

		switch (id)
		{
			// Saves the list position before refreshing, so the rebuilt list can scroll back to
			// it.
			case R.id.refresh:
				savePlaybackState();
				startPlaylistExpand();
				success = true;

				analyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				success = true;
				break;

			// The shuffle items leave success false, so the superclass also sees them after the
			// mode is set.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					success = true;
				}

				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					success = true;
				}

				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					success = true;
				}

				break;

			// Builds share text from the service's now-playing text when the service has a track,
			// skipping the no_track placeholder and adding the uri when the item allows it.
			// Otherwise it uses the playlist's current item, and finally the station name.
			case R.id.share:
				String text = "";

				if (audioService != null && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.shouldShareUri())
					{
						if (text.length() > 0)
							text = text + " ";

						text = text + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					text = describeNowPlaying(audioItem);
				}

				if (text.length() == 0)
					text = getString(R.string.listening_to, StationNames.getStationName(this, stationId));

				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				success = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent1 =
						new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(intent1);
				}

				success = true;
				break;

			default:
				break;
		}

		if (!success)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}

			return false;
		}

		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Persists the list position and playback fields each time the activity leaves the
		// foreground.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Dialog 2 shows each section only when its string is non-empty; an empty title is
		// replaced by the track_has_no_title text.
		if (id == 2)
		{
			if (this.trackInfoShowing && this.trackInfoView != null)
			{
				TextView titleText =
					(TextView) this.trackInfoView.findViewById(R.id.title_text);

				if (titleText != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleText.setText(this.trackInfoTitle);
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
				View lineView = this.trackInfoView.findViewById(R.id.artist_line);
				TextView trackView =
					(TextView) this.trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (trackView != null)
					{
						trackView.setText(this.trackInfoArtist);
						trackView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (trackView != null)
						trackView.setVisibility(View.GONE);
				}

				headingView = this.trackInfoView.findViewById(R.id.album_heading);
				lineView = this.trackInfoView.findViewById(R.id.album_line);
				trackView =
					(TextView) this.trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (trackView != null)
					{
						trackView.setText(this.trackInfoAlbum);
						trackView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (trackView != null)
						trackView.setVisibility(View.GONE);
				}

				headingView = this.trackInfoView.findViewById(R.id.year_heading);
				lineView = this.trackInfoView.findViewById(R.id.year_line);
				trackView =
					(TextView) this.trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (trackView != null)
					{
						trackView.setText(this.trackInfoYear);
						trackView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (trackView != null)
						trackView.setVisibility(View.GONE);
				}

				headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
				trackView =
					(TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (trackView != null)
					{
						trackView.setText(this.trackInfoShoutcast);
						trackView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (trackView != null)
						trackView.setVisibility(View.GONE);
				}

				headingView = this.trackInfoView.findViewById(R.id.description_heading);
				lineView = this.trackInfoView.findViewById(R.id.description_line);
				trackView =
					(TextView) this.trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (trackView != null)
					{
						trackView.setText(this.trackInfoDescription);
						trackView.setVisibility(View.VISIBLE);

						final ScrollView scrollView =
							(ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// Posted, so the scroll runs after the dialog has laid out its content
							// and the restored offset can take effect.
							scrollView.post(new Runnable()
							{
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (trackView != null)
						trackView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Dialog 3 starts the fetch for the pending item. A live stream whose uri matches
			// lastBadHtml goes straight to empty stats; other live streams get a metadata fetch; a
			// bundled asset is read through a file descriptor; anything else gets a stream info
			// task.
			final AudioItem item = pendingTrackItem;

			if (item != null)
			{
				boolean isLiveStream = item.type.isLiveStream();

				if (isLiveStream)
				{
					boolean isNewHtml = isNewHtml(item.uri);

					if (isNewHtml)
					{
						pendingTrackItem = item;

						MetadataFetchTask fetchTask = new MetadataFetchTask(new Radio234042MetadataCallback(this, item));
						currentTask = fetchTask;
						fetchTask.execute(new String[]{item.uri});
					}
					else
					{
						// use last bad html
						showTrackInfo(item, StreamStats.empty());
					}
				}
				else
				{
					pendingTrackItem = item;

					Radio234042TrackInfoCallback coordinator = new Radio234042TrackInfoCallback(this, item);

					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(coordinator);
						currentTask = assetTask;

						try
						{
							// An asset path is prefixed with the playlist folder when one is set,
							// e.g. folder "music" and uri "a.mp3" open "music/a.mp3".
							String path = item.uri;
							String folder = playlist.folder;

							if (folder != null && !"".equals(folder))
								path = folder + "/" + path;

							AssetFileDescriptor afd = getAssets().openFd(path);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException e)
						{
							// A missing asset clears the pending state and still posts a runnable
							// for the item, so the progress dialog is followed by a result.
							e.printStackTrace();
							currentTask = null;
							pendingTrackItem = null;

							if (handler != null)
								handler.post(new Radio234042TrackInfoRunnable(this, item));
						}
					}
					else
					{
						// use a stream task
						StreamInfoTask streamTask = new StreamInfoTask(coordinator);
						currentTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// With no pending item, for example after a restore that lost it, an error
				// runnable is posted instead.
				if (handler != null)
					handler.post(new Radio234042TrackErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean success = super.onPrepareOptionsMenu(menu);
		return success;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The storage permission was requested with the same code as the ringtone type, so 1, 2
		// and 3 map back to ringtone, notification and alarm and reuse the stored item index. The
		// pending fields are cleared afterwards in every case.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAudioAs(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAudioAs(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAudioAs(permissionItemIndex, RingtoneManager.TYPE_ALARM);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequestCode = -1;
		permissionItemIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Ads are refreshed on restart only for expandable playlists.
		if (playlistExpandable)
		{
			AdManager.refresh();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change in progress; onPause resets the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// no offset is saved and the restore falls back to 0.
		if (trackInfoShowing && trackInfoView != null)
		{
			View child = trackInfoView.findViewById(R.id.scrollview);

			if (child != null)
			{
				trackInfoScrollY = child.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Reads the playback mode preference on each start.
		playerType = PodcastPreferences.getPlaybackMode(this);

		// Binds the audio service unless bound already or a bind is pending; BIND_AUTO_CREATE
		// creates the service if it is not running.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent intent = new Intent("com.brisarix.audio.action.START",
				null, this, AudioService.class);

			intent.putExtra("com.brisarix.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
			bindService(new Intent("com.brisarix.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR from
		// the audio service drive the controls while the activity is started.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brisarix.broadcast.STATE_CHANGED");
			filter.addAction("com.brisarix.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brisarix.broadcast.POSITION_CHANGED");
			filter.addAction("com.brisarix.broadcast.TRACK_CHANGED");
			filter.addAction("com.brisarix.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.brisarix.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.brisarix.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Playlist manager results arrive here, so a load started in onCreate is only seen once
		// this receiver is registered.
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.brisarix.Radio234042.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.brisarix.Radio234042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brisarix.Radio234042.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brisarix.Radio234042.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brisarix.Radio234042.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// sync controls with current state of audio service and track
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is written to its JSON file on each stop unless the manager is
		// already saving.
		if (playlistExpandable)
		{
			if (!Radio234042_PlaylistManager.isSaving(this))
			{
				savePlaylistToFile();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding resets both binding flags so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Nulling the views forces fresh lookups later. A null trackTitleView also makes
		// updatePlaybackUi fetch the title from the service.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor)
	{
		// -1 means the swatch has no background colour, so only the text colour is applied.
		if (bgColor != -1)
		{
			toolbarColor = bgColor;
			LinearLayout control = (LinearLayout) findViewById(R.id.music_controls);
			if (control != null)
				control.setBackgroundColor(toolbarColor);
		}

		applyToolbarColor(textColor);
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

	private static String analyticsEventName()
	{
		// Evaluates to "radio_event": "Radio" lowercased plus "_event".
		return "Radio".toLowerCase() + "_event";
	}

	private void applyToolbarColor(int color)
	{
		// With -1, the text colour comes from the toolbar theme when the theme attribute resolves
		// to a non-zero id. Otherwise textColor keeps its previous value, 0xDFFFFFFF at first.
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0)
			{
				color = ThemeUtils.getTextColor(
					ThemeUtils.obtainTheme(this, toolbarTheme));

				textColor = color;
			}
		}
		else
		{
			textColor = color;
		}

		// Without a toolbar theme the accent simply equals the text colour.
		accentColor = textColor;

		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0)
		{
			Context themedContext = ThemeUtils.obtainTheme(this, toolbarTheme);
			accentColor = ThemeUtils.getAccentColor(themedContext, textColor);
		}

		// Play, pause, stop and the two text views are tinted with the text colour; the accent
		// colour is not applied here.
		ImageView button = (ImageView) findViewById(R.id.play);

		if (button != null)
		{
			button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.pause);

		if (button != null)
		{
			button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);

		if (textView != null)
		{
			textView.setTextColor(textColor);
		}

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null)
		{
			textView.setTextColor(textColor);
		}

		button = (ImageView) findViewById(R.id.stop);

		if (button != null)
		{
			button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private boolean canWriteSettings()
	{
		boolean success = true;

		// Before Android M apps need no runtime grant to write system settings, so true is
		// returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			success = Settings.System.canWrite(this);
		}

		return success;
	}

	/**
	 * Formats the title and whichever of artist, album and year are non-empty in brackets, appends
	 * the uri when the item allows sharing it, and falls back to the uri when there is no title.
	 * For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)", which is then
	 * wrapped by the listening_to string; a null item wraps an empty string.
	 */
	private String describeNowPlaying(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String t = item.title;

			if (t != null && t.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				final boolean haveArtist = (artist != null && artist.length() > 0);
				final boolean haveAlbum = (album != null && album.length() > 0);
				final boolean haveYear = (year != null && year.length() > 0);

				if (haveArtist || haveAlbum || haveYear)
				{
					text = t + " (";

					if (haveArtist)
					{
						text += artist;

						if (haveAlbum)
							text += ", " + album;

						if (haveYear)
							text += ", " + year;
					}
					else if (haveAlbum)
					{
						text += album;

						if (haveYear)
							text += ", " + year;
					}
					else if (haveYear)
					{
						text += year;
					}

					text += ")";
				}
				else
				{
					text = t;
				}

				if (item.shouldShareUri())
				{
					final String uri = item.uri;

					if (text.length() > 0)
						text += " ";

					text += uri;
				}
			}
			else
			{
				t = item.uri;

				if (t != null && t.length() > 0)
				{
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	private boolean isNewHtml(String html)
	{
		// True only for a non-null string that differs from lastBadHtml, so a null uri never
		// triggers a metadata fetch.
		return (html != null && !html.equals(lastBadHtml));
	}

	private boolean isPhoneAvailable()
	{
		TelephonyManager tm =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE reports no
		// phone.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean isPlayingPlaylist()
	{
		// True when the service holds a playlist that isSameAs this one, whether or not audio is
		// actually playing.
		return (audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist()));
	}

	private Playlist.ShuffleMode currentPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		// The stored name is written by setShuffleMode. Enum.valueOf throws
		// IllegalArgumentException for a name that is not a ShuffleMode constant.
		String saved = getSharedPreferences("com.brisarix.AudioActivity", Context.MODE_PRIVATE)
			.getString("PLAYLIST_MODE", null);
		if (saved != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(saved);
		}

		// Without a stored mode it falls back to the playlist's mode, then the service's, then
		// SEQUENTIAL.
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	// Carries the service's position and playback state over to a newly loaded playlist
	private void preservePlaylistState(Playlist newPlaylist)
	{
		// Carries the service's current track over to the new playlist. The service's own index is
		// used when it still points at the playing item; otherwise the playing item is searched
		// for in the new playlist by item, then by uri. A service playlist that is unrelated to
		// the new one leaves the service untouched.
		if (audioService != null && newPlaylist != null)
		{
			Playlist current = audioService.getPlaylist();

			if (current != null)
			{
				Playlist.prepare();

				if (!current.equals(playlist))
				{
					if (!current.isSameAs(newPlaylist))
						return;

					int index = current.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);

							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							index = -1;
						}
					}

					// The index is applied only when valid, so an item missing from the new
					// playlist leaves its current index as it was.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// The new playlist inherits the service's playback state and becomes the service's
				// playlist with player type 3.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		// The first call creates the adapter with this activity as its listeners; later calls swap
		// the adapter's playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
				new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio234042));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null)
		{
			// Scrolls back to the position saved by savePlaybackState, or to the top when none was
			// saved.
			int itemIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(itemIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			// Auto-play here starts only when the service is stopped, or paused on a different
			// playlist; autoPlayTrack is cleared even when nothing was started.
			if (autoPlayTrack >= 0)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(servicePlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrackAt(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(servicePlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrackAt(0);  // play first item
			}
			else
			{
				// Neither auto-play request is pending, so the flag needs no reset.
				return;
			}

			autoPlayPending = false;
		}
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// Stores the first fully visible row, or 0 when none is fully visible, together with
			// the playlist's playback state name and current index.
			int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (itemIndex == RecyclerView.NO_POSITION)
				itemIndex = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", itemIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the position is stored before the activity
					// can be stopped.
					editor.commit();
				}
			}
		}
	}

	private void savePlaylistToFile()
	{
		Intent playlistSaveIntent =
			new Intent("com.brisarix.Radio234042.PlaylistManager.action.SAVE", null, this,
				Radio234042_PlaylistManager.class);

		playlistSaveIntent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME",
			"Radio234042_playlist.json");

		// The playlist is passed to the manager through its static setter before the service
		// starts, because the SAVE intent carries only the file name.
		Radio234042_PlaylistManager.setCurrentPlaylist(playlist);
		// Start the playlist manager with the save action
		startService(playlistSaveIntent);
	}

	/**
	 * Checks mounted external storage, a valid non-live item and, for ringtones, a phone radio,
	 * each failure showing its own toast. It then starts SetRingtoneService with the item, the
	 * playlist folder and the ringtone type.
	 */
	private void setAudioAs(int index, int ringtoneType)
	{
		final String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();

						return;
					}

					if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.brisarix.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.brisarix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.brisarix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					// Start the SetRingtoneService
					startService(intent);
				}
				else
				{
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Remembers the request, then checks the storage permission. If it is missing, a rationale or
	 * the system prompt is shown and the method returns with the request still pending for
	 * onRequestPermissionsResult. If it is granted, the audio is set at once and the pending
	 * fields are cleared.
	 */
	private void setAudioWithPermission(int requestCode, int index)
	{
		permissionRequestCode = requestCode;
		permissionItemIndex = index;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener dialogListener =
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case Dialog.BUTTON_POSITIVE:
									// The pending request code doubles as the permission request
									// code, so the result can be mapped back to the ringtone type.
									ActivityCompat.requestPermissions(Radio234042.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);

									break;

								case Dialog.BUTTON_NEGATIVE:
									permissionRequestCode = -1;
									permissionItemIndex = -1;
									break;

								default:
									permissionRequestCode = -1;
									permissionItemIndex = -1;
									break;
							}
						}
					};

				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							permissionRequestCode = -1;
							permissionItemIndex = -1;
						}
					};

				showPermissionRationale(message, dialogListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}

			return;
		}

		switch (requestCode)
		{
			case 1:
				setAudioAs(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAudioAs(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAudioAs(index, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		permissionRequestCode = -1;
		permissionItemIndex = -1;
	}

	/**
	 * Parks the request and explains why the write-settings screen is needed. The positive button
	 * opens the system screen for this package with request code 50, which onActivityResult
	 * handles; any other choice or a cancel forgets the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		permissionRequestCode = requestCode;
		permissionItemIndex = index;
		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener dialogListener =
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case Dialog.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.brisarix"));
							startActivityForResult(intent, 50);
							break;

						case Dialog.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							permissionItemIndex = -1;
							break;

						default:
							permissionRequestCode = -1;
							permissionItemIndex = -1;
							break;
					}
				}
			};

		DialogInterface.OnCancelListener cancelListener =
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					permissionRequestCode = -1;
					permissionItemIndex = -1;
				}
			};

		showPermissionRationale(message, dialogListener, cancelListener);
	}

	private void showPermissionRationale(String message,
										 DialogInterface.OnClickListener okListener,
										 DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

		// Both buttons share one listener, which tells them apart by the which value.
		android.support.v7.app.AlertDialog dialog = builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create();

		dialog.show();
	}

	/**
	 * Applies the repeat mode to the service and the playlist, persists its name under
	 * REPEAT_MODE, and shows a toast only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getSharedPreferences("com.brisarix.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Updates both the local and the service playlist objects, which can be different instances,
	 * then persists the mode that currentPlaylistMode reads back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist;

		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getSharedPreferences("com.brisarix.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void setTimeText(String text)
	{
		// The view is looked up lazily because onStop nulls view fields and the controls come from
		// an inflated stub.
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);

		if (timeCurrentView != null)
			timeCurrentView.setText(text);

		return;
	}

	private void setTrackTitle(String text)
	{
		statusText = text;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(text);

		return;
	}

	/**
	 * Moves the local cursor first, then plays only if the adapter returns an item and the service
	 * is known. Without a binding it binds with the same intent, so the connection callback
	 * refreshes the controls.
	 */
	private void playTrackAt(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter =
			(PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null)
		{
			item = adapter.getItem(trackIndex);
		}

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());

			intent.putExtra("com.brisarix.extra.TRACK_INDEX", trackIndex);

			startService(intent);
			// Clearing the view makes updatePlaybackUi fetch the new track's title from the
			// service.
			trackTitleView = null;

			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	private String ringtoneTypeName(int ringtoneType)
	{
		int stringId;
		String typeName;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;

			default:
				// Only the three RingtoneManager types used in this activity have names; any other
				// value throws.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		typeName = getString(stringId);
		return typeName;
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is reused, so quick repeated taps replace the text instead of queueing
			// several toasts.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	void showTrackInfo(final AudioItem item, final StreamStats stats)
	{
		// Pending state is cleared at once, because this can be called from a background callback;
		// the dialog work is posted to the handler's thread.
		this.pendingTrackItem = null;
		currentTask = null;

		if (handler != null) handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(3);

				String info = "";

				// Stats are compared by reference with the empty instance. Real stats add the song
				// title after two line breaks and fill the stream section with status, listener
				// counts and bitrate.
				if (stats != null && stats != StreamStats.empty())
				{
					String newline = System.getProperty("line.separator");
					trackInfoTitle = item.title;

					String songTitle = stats.getSongTitle();
					if (songTitle.length() > 0)
						trackInfoTitle += newline + newline + songTitle;

					String status =
						getString(stats.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline);

					info = status + newline;
					info += getString(R.string.metadata_current_listeners,
						stats.currentListeners, stats.uniqueListeners) + newline;
					info += getString(R.string.metadata_peak_listeners,
						stats.peakListeners) + newline;
					info += getString(R.string.metadata_max_listeners,
						stats.maxListeners) + newline;
					info += getString(R.string.metadata_bitrate,
						stats.bitrate);
				}
				else
				{
					trackInfoTitle = item.title;
				}

				trackInfoShoutcast = info;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				trackInfoShowing = true;
				showDialog(2);
				isNewHtml(item.uri);
			}
		});
	}

	/**
	 * Hands the manager a bare playlist with the same path and modes as the static build, plus the
	 * resource ids and file name it needs, and asks it to save after expanding. Progress shows
	 * until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void startPlaylistExpand()
	{
		Intent playlistExpandIntent =
			new Intent("com.brisarix.Radio234042.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio234042_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio234042/radio_playlist_804846_516441_234042";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = currentPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();

		Radio234042_PlaylistManager.setCurrentPlaylist(builder.build());

		playlistExpandIntent.putExtra("com.brisarix.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio234042_track_files);
		playlistExpandIntent.putExtra("com.brisarix.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio234042_track_titles);
		playlistExpandIntent.putExtra("com.brisarix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio234042_track_descriptions);
		playlistExpandIntent.putExtra("com.brisarix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio234042_track_types);
		playlistExpandIntent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME",
			"Radio234042_playlist.json");
		playlistExpandIntent.putExtra("com.brisarix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistExpandIntent);

		startRefreshProgress();
	}

	private void startRefreshProgress()
	{
		// With no menu item yet, the request is stored in refreshAnimating for onCreateOptionsMenu
		// to replay.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
		else
		{
			refreshAnimating = true;
		}
	}

	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshAnimating = false;
	}

	private void updatePlayPauseButtons(boolean started)
	{
		// Pause is shown only when playback has started on this activity's playlist; otherwise
		// play is shown.
		boolean switchButtons = started && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
		{
			if (switchButtons)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (switchButtons)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Acts only when the service holds this playlist. It sets the title when the view was cleared,
	 * shows the position or "0:00", restarts the progress loop while playing, and swaps the play
	 * and pause buttons.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null)
		{
			if (isPlayingPlaylist())
			{
				// Re-attach the progress to the running track or set the counter text
				boolean isActive = audioService.hasCurrentTrack();

				if (isActive)
				{
					if (trackTitleView == null)
					{
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}

					final int position = audioService.getPosition();

					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}

					if (audioService.isPlaying() && timeCurrentView != null)
					{
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					setTimeText("0:00");
				}

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// Broadcasts are ignored unless the service is using this activity's playlist.
			if (!isPlayingPlaylist())
			{
				return;
			}

			if ("com.brisarix.broadcast.STATE_CHANGED".equals(action))
			{
				String state =
					intent.getStringExtra("com.brisarix.extra.STATE");

				intent.getIntExtra("com.brisarix.extra.PLAYER_TYPE", 0);
				// PlaybackState.valueOf expects the extra to hold a constant name; a null or
				// unknown value throws.
				AudioService.PlaybackState stateType = AudioService.PlaybackState.valueOf(state);

				switch (stateType)
				{
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkController != null)
							blinkController.start();

						break;

					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);

						if (blinkController != null && timeCurrentView != null)
						{
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);

						setTimeText("0:00");
						break;

					case Playing:
						// Re-attach the progress to the running track or set the counter text
						updatePlaybackUi();
						updatePlayPauseButtons(true);

						if (blinkController != null && timeCurrentView != null)
						{
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						break;

					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);

						setTimeText("0:00");
						updatePlayPauseButtons(false);

						if (blinkController != null && timeCurrentView != null)
						{
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// A stop blanks the title unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;

					default:
						break;
				}

				// Each state change also resyncs the cache states and redraws the list.
				syncCache();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.brisarix.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					final int seekPosition = intent.getIntExtra("com.brisarix.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					final int elapsed = intent.getIntExtra("com.brisarix.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(elapsed));
				}
			}
			else if ("com.brisarix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText =
					intent.getStringExtra("com.brisarix.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no_track placeholder. Non-empty text that arrives after a
				// stop is blanked, so an old title does not come back.
				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					// ensure text doesn't reappear once stopped
					if (audioService != null)
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
							{
								nowPlayingText = "";
							}
						}
					}
				}
				else
				{
					nowPlayingText = getString(R.string.no_track);
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.brisarix.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.brisarix.broadcast.ERROR".equals(action))
			{
				String message =
					intent.getStringExtra("com.brisarix.extra.ERROR_MESSAGE");

				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.brisarix.Radio234042.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so it compares the service's playlist with
				// the previous one.
				boolean adoptPlaylist = (audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentPlaylistMode();

				// A loaded playlist takes repeat OFF and the persisted shuffle mode, inherits the
				// service's position, is shown, written back to its file and adopted by the
				// service when appropriate, and the blink resumes if the service is paused.
				Playlist loadedPlaylist = Radio234042_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;

					//
					// Preserve the runtime state of the playlist
					//
					preservePlaylistState(playlist);

					//
					//  Refresh the playlist
					//
					refreshPlaylistView();
					savePlaylistToFile();

					if (adoptPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null)
					{
						if (isPlayingPlaylist())
						{
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							{
								if (blinkController != null)
									blinkController.start();
							}
						}
					}
				}

				return;
			}

			if ("com.brisarix.Radio234042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist, so the playlist is rebuilt by expansion.
				startPlaylistExpand();
			}
			else if ("com.brisarix.Radio234042.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as a load, except nothing is saved here because the expand request
				// already asks the manager to save, and the refresh progress stops.
				boolean adoptPlaylist = (audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentPlaylistMode();

				Playlist loadedPlaylist = Radio234042_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;

					//
					// Preserve the runtime state of the playlist
					//
					preservePlaylistState(playlist);

					//
					//  Refresh the playlist
					//
					refreshPlaylistView();

					if (adoptPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshProgress();
			}
			else if ("com.brisarix.Radio234042.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.brisarix.Radio234042.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String errorString =
					intent.getStringExtra("com.brisarix.PlaylistManager.extra.STATUS");

				if (errorString != null)
				{
					PlaylistStatus error = PlaylistStatus.valueOf(errorString);

					switch (error)
					{
						case ERROR_LOADING:
							break;

						// Only an expansion error has a visible effect: it stops the refresh
						// progress.
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;

						case ERROR_SAVING:
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.brisarix.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.brisarix.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Background reconciliation of cache records with the playlist and files on disk. It reads the
	 * activity's fields from a worker thread and returns whether the list needs a redraw.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio234042 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean updateNeeded = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean allowCache = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				String uri;
				CacheItem cacheItem;
				CacheItem.CacheState itemState;

				if (activity.audioService != null)
				{
					boolean isCurrentPlaylist =
						activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();

					// The loop checks isCancelled on each item, so a newer sync or onStop ends the
					// work early.
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null)
						{
							uri = audioItem.uri;
							boolean isCurrentTrack = audioItem.matches(currentItem);

							if (activity.audioCacheService.containsItem(uri))
							{
								cacheItem = activity.audioCacheService.getItem(uri);

								// A record in the DOWNLOADED state without the downloaded flag is
								// marked downloaded if its file exists, and reset to NONE if not.
								if (!cacheItem.downloaded)
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										// With caching disabled no file counts as present, so
										// cached records lose their downloaded flag.
										boolean haveDataFile = (allowCache &&
											isCached(cacheItem.fileName));

										if (!haveDataFile)
										{
											activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
											updateNeeded = true;
										}
										else
										{
											activity.audioCacheService.setDownloaded(uri, true);
											updateNeeded = true;
										}
									}
								}
								else
								{
									boolean haveDataFile = (allowCache &&
										isCached(cacheItem.fileName));

									if (!haveDataFile)
									{
										activity.audioCacheService.setDownloaded(uri, false);
										updateNeeded = true;
									}
								}

								itemState = cacheItem.state;

								// Queued items start downloading when auto-download is on, as long
								// as they are downloadable and not live streams.
								if (autoDownload && itemState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() &&
										!audioItem.type.isLiveStream())
									{
										activity.audioCacheService.download(audioItem.uri);
									}
								}
								else if (itemState == CacheItem.CacheState.PLAYING ||
									itemState == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING record that is not the service's
									// current track is reset to STOPPED.
									if (!isCurrentPlaylist || !isCurrentTrack)
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										updateNeeded = true;
									}
								}
							}

							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (isCurrentPlaylist && isCurrentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}

									updateNeeded = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									updateNeeded = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only file presence is reconciled; queue and
					// playback states are left alone.
					int size = activity.playlist.size();

					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem == null)
							continue;

						uri = audioItem.uri;

						if (!activity.audioCacheService.containsItem(uri))
							continue;

						cacheItem = activity.audioCacheService.getItem(uri);

						if (!cacheItem.downloaded)
						{
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean haveDataFile = (allowCache &&
									isCached(cacheItem.fileName));

								if (!haveDataFile)
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								else
								{
									activity.audioCacheService.setDownloaded(uri, true);
								}

								updateNeeded = true;
							}
						}
						else
						{
							boolean haveDataFile = (allowCache &&
								isCached(cacheItem.fileName));

							if (!haveDataFile)
							{
								activity.audioCacheService.setDownloaded(uri, false);
								updateNeeded = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService s = activity.audioCacheService;
			}

			return new Boolean(updateNeeded);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			boolean updateNeeded = changed.booleanValue();

			// The adapter is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && updateNeeded)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter =
						activity.recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		/**
		 * A cached file exists when the cache service resolves the name to a path that exists; a
		 * null or empty name, or no cache service, counts as not cached.
		 */
		private boolean isCached(String fileName)
		{
			File f;
			boolean isCached;

			if (activity.audioCacheService != null &&
				fileName != null && fileName.length() > 0)
			{
				String filePath = activity.audioCacheService.getFilePath(fileName);
				f = new File(filePath);
				isCached = f.exists();
			}
			else
			{
				isCached = false;
			}

			return isCached;
		}
	}
}
