/*
 * Shows a list of radio tracks and drives a bound audio service for playback, a bound cache
 * service for download state, and a playlist manager service that loads, expands and saves the
 * list. A list that needs expanding is loaded by the manager, and its results come back as local
 * broadcasts to PlaylistManagerReceiver; any other list is built at once from resource arrays.
 * Either way the list is bound to a PlaylistAdapter and handed to the audio service.
 * AudioServiceReceiver turns player broadcasts into button, title, time and blink updates, and
 * each state change restarts CacheSyncTask so per-item cache states follow the player. The track
 * context menu leads to a track-info dialog filled by background fetch tasks, to sharing, and to a
 * chain of permission steps that ends in SetRingtoneService.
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
import android.graphics.Color;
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

import com.brisarix.AudioService.PlaybackState;
import com.brisarix.CacheItem.CacheState;
import com.brisarix.Playlist.AdvanceReason;
import com.brisarix.Playlist.ExpandMode;
import com.brisarix.Playlist.PlaylistBuilder;
import com.brisarix.Playlist.RepeatMode;
import com.brisarix.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for its own transport buttons and as the row-click and row-menu
 * listener passed to PlaylistAdapter in setupAdapter, so every track action ends in playTrack or
 * onContextItemSelected.
 */
public class Radio234045 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener
{
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Registered on the local broadcast manager in onStart and removed in onStop; it receives the
	 * state, position, now-playing text, track and error broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}

		// Broadcasts are ignored unless this activity's playlist is the one in the audio service.
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlaybackActive())
				return;

			if ("com.brisarix.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.brisarix.extra.STATE");
				intent.getIntExtra("com.brisarix.extra.PLAYER_TYPE", 0);
				// valueOf needs the extra to hold the exact name of a PlaybackState constant; an
				// absent or unknown name throws before the switch is reached.
				PlaybackState playbackState = PlaybackState.valueOf(state);

				switch (playbackState)
				{
					// Preparing resets the display for a new track: title from the service, pause
					// button shown, blinking stopped, seek bar and elapsed time back to 0:00.
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						// Stopping the blinker can leave the time view in its INVISIBLE phase, so
						// every branch that stops it also forces the view VISIBLE again.
						if (statusBlinker != null && timeCurrentView != null)
						{
							statusBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					}

					case Playing:
					{
						// updatePlaybackUi also posts progressUpdater, which keeps the elapsed
						// time ticking once a second while playing.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (statusBlinker != null && timeCurrentView != null)
						{
							statusBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}

					case Paused:
					{
						// Paused shows the play button and starts the blinker, whose runnable
						// toggles the elapsed time's visibility on every tick.
						updatePlayPauseButtons(false);
						if (statusBlinker != null)
							statusBlinker.start();
						break;
					}

					case Stopped:
					{
						// The seek bar is looked up again here because onStop drops the cached
						// reference.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (statusBlinker != null && timeCurrentView != null)
						{
							statusBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// The title is blanked only when it does not already show the no-track
						// text, so that message stays in place after a stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					}

					default:
						break;
				}
				// Every state change restarts the cache sync so items get PLAYING, PAUSED or
				// STOPPED marks that match the player, then the list redraws to move the
				// now-playing marker.
				syncCache();
				// Update text indicating which track is playing.
				RecyclerView recycler = Radio234045.this.recycler;
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.brisarix.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// One position value drives both the seek bar progress and the formatted time;
					// an absent extra counts as 0.
					final int position = intent.getIntExtra("com.brisarix.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					final int position = intent.getIntExtra("com.brisarix.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.brisarix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.brisarix.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string; otherwise, while the service is stopped
				// and the title is not already the no-track text, the incoming text is replaced by
				// "" so a stopped player shows a blank title.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped)
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							text = "";
				setTrackTitle(text);
			}
			else if ("com.brisarix.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.brisarix.broadcast.ERROR".equals(action))
			{
				// Errors are shown in the track title, not as a toast; a broadcast without a
				// message changes nothing.
				String message = intent.getStringExtra("com.brisarix.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Applies playlist manager results: a loaded or expanded list replaces the current one, a
	 * failed load starts a fresh expansion, and an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean adoptPlaylist;

			String action = intent.getAction();
			if ("com.brisarix.Radio234045.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// adoptPlaylist is decided before playlist is replaced: it is true only when the
				// bound service holds no playlist or one that isSameAs the old one, so the new
				// list goes to the service only when the service had nothing or was on this
				// screen's list.
				if (audioService != null)
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
						adoptPlaylist = true;
					else
						adoptPlaylist = false;
				else
					adoptPlaylist = false;

				// Merge a new playlist with the old playlist's playback state.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode;
				Playlist newPlaylist;

				// A loaded list always gets repeat OFF and the shuffle mode from getPlaylistMode,
				// whatever modes it was saved with.
				shuffleMode = getPlaylistMode();
				newPlaylist = Radio234045_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// mergePlaylist copies the service's current index and playback state into the
					// new list before the adapter is rebound, so the highlighted row stays on the
					// playing track.
					mergePlaylist(playlist);
					setupAdapter();
					// The loaded list is written straight back through the manager; the expanded
					// branch skips this because the expand request asks the manager to save after
					// expanding.
					savePlaylist();
					if (adoptPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_AUDIO;
					}
					updatePlaybackUi();
					// A reload during pause restarts the blinker, since updatePlaybackUi sets
					// buttons and time but not the blinking.
					if (audioService != null && isPlaybackActive())
						if (audioService.getPlaybackState() == PlaybackState.Paused)
							if (statusBlinker != null)
								statusBlinker.start();
				}
			}
			else if ("com.brisarix.Radio234045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved list could be loaded, a full expansion from the resource arrays
				// starts; its result arrives later as PLAYLIST_EXPANDED.
				startPlaylistExpand();
			}
			else if ("com.brisarix.Radio234045.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same adoption rule as the loaded branch, decided before playlist is replaced.
				if (audioService != null)
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
						adoptPlaylist = true;
					else
						adoptPlaylist = false;
				else
					adoptPlaylist = false;

				// Merge a new playlist with the old playlist's playback state.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode;
				Playlist newPlaylist;

				shuffleMode = getPlaylistMode();
				newPlaylist = Radio234045_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					setupAdapter();
					if (adoptPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_AUDIO;
					}
				}
				// The refresh animation stops even when the manager delivered no playlist.
				stopRefreshAnimation();
			}
			else if ("com.brisarix.Radio234045.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.brisarix.Radio234045.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusAsString = intent.getStringExtra("com.brisarix.PlaylistManager.extra.STATUS");
				if (statusAsString != null)
				{
					// valueOf needs the extra to be the exact name of a PlaylistStatus constant;
					// of the three errors only ERROR_EXPANDING changes the screen.
					PlaylistStatus status = PlaylistStatus.valueOf(statusAsString);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							// Failed to expand the playlist.
							stopRefreshAnimation();
							break;
						}

						case ERROR_LOADING:
						{
							break;
						}

						case ERROR_SAVING:
						{
							break;
						}

						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{
		}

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

	// ==========================================================================

	final class CacheSyncTask extends AsyncTask<String, String, Boolean>
	{
		/**
		 * Activity whose playlist and services the task reads; syncCache sets it before execute,
		 * and doInBackground dereferences it without a null check.
		 */
		Radio234045 activity;

		public CacheSyncTask()
		{
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			// Sync-up the audio item status with the audio cache service.
			boolean pingUI = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean fileCacheEnabled = CachePreferences.isCacheEnabled();
				boolean downloadingEnabled = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// When the service is on another playlist, isSamePlaylist is false, so no item
					// here counts as current in the branches below, and currentItem is
					// AudioItem.empty().
					boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i)
					{
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String fromUri = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (activity.audioCacheService.containsItem(fromUri))
							{
								// Check for files
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
								// A record flagged downloaded is cleared when file caching is off,
								// the record has no file name, or no file exists at getFilePath; a
								// file deleted from storage therefore turns the flag off on the
								// next sync.
								if (cacheItem.downloaded)
								{
									if (!(fileCacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()))
									{
										activity.audioCacheService.setDownloaded(fromUri, false);
										pingUI = true;
									}
								}
								else // Check for cached files
								{
									// A record in DOWNLOADED state but not flagged: the flag is
									// set when the file exists, otherwise the state drops to NONE;
									// both outcomes need a redraw.
									if (cacheItem.state == CacheState.DOWNLOADED)
									{
										boolean hasDownloadedFile = fileCacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
												&& (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
										if (hasDownloadedFile)
										{
											activity.audioCacheService.setDownloaded(fromUri, true);
										}
										else
										{
											activity.audioCacheService.setItemStatus(fromUri, CacheState.NONE);
										}
										pingUI = true;
									}
								}

								// Check downloads here
								CacheState state = cacheItem.state;
								// Queued items start downloading only when auto-download is on and
								// the item is downloadable and not a live stream.
								if (downloadingEnabled && state == CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.download(item.uri);
								}
								else if (state == CacheState.PLAYING || state == CacheState.STREAMING)
								{
									// A PLAYING or STREAMING mark left on an item that is no
									// longer the service's current item is downgraded to STOPPED.
									if (!isSamePlaylist || !isCurrentItem)
									{
										activity.audioCacheService.setItemStatus(fromUri, CacheState.STOPPED);
										pingUI = true;
									}
								}
							}
							// The service's current item is marked STREAMING, PLAYING or PAUSED
							// from the live player state; this step runs whether or not
							// containsItem matched above.
							if (isSamePlaylist && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setItemStatus(fromUri, CacheState.STREAMING);
									else
										activity.audioCacheService.setItemStatus(fromUri, CacheState.PLAYING);
									pingUI = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(fromUri, CacheState.PAUSED);
									pingUI = true;
								}
							}
						}
					}
				}
				else	// No audio service.
				{
					// With no bound audio service only the file checks run; downloads and playing
					// marks are left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i)
					{
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String fromUri = item.uri;
							if (activity.audioCacheService.containsItem(fromUri))
							{
								// Check for files
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
								if (cacheItem.downloaded)
								{
									if (!(fileCacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()))
									{
										activity.audioCacheService.setDownloaded(fromUri, false);
										pingUI = true;
									}
								}
								else	// Check for cached files
								{
									if (cacheItem.state == CacheState.DOWNLOADED)
									{
										boolean hasDownloadedFile = fileCacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
												&& (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
										if (hasDownloadedFile)
										{
											activity.audioCacheService.setDownloaded(fromUri, true);
										}
										else
										{
											activity.audioCacheService.setItemStatus(fromUri, CacheState.NONE);
										}
										pingUI = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)	// No audio cache service.
			{
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			return new Boolean(pingUI);
		}

		@Override
		protected void onPostExecute(Boolean pingUI)
		{
			// Only a task that is not cancelled redraws the list, and the recycler may be null, so
			// both are checked.
			if (!isCancelled())
			{
				if (pingUI.booleanValue())
				{
					// Force the UI to update.
					RecyclerView recycler = activity.recycler;
					if (recycler != null)
					{
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	// ==========================================================================

	/**
	 * Builds the "listening to" text for an audio item.
	 * @param item The item.
	 * @return The text describing the item.
	 */
	private String describeNowPlaying(AudioItem item)
	{
		// Worked example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
		// 1999)"; adding album "LP" gives "Song (LP, Band, 1999)". When shouldShareUri is true the
		// URI follows after a space, and an untitled item falls back to its URI alone. The result
		// is always wrapped in the listening_to format string, even when nothing was appended.
		String artist, title, album, year, uri;
		StringBuilder nowPlaying = new StringBuilder();
		if (item != null)
		{
			title = item.title;
			if (title != null && title.length() > 0)
			{
				album = item.album;
				artist = item.artist;
				year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// "title"
				nowPlaying.append(title);
				if (hasAlbum || hasArtist || hasYear)
				{
					nowPlaying.append(" (");
					// "title (album"
					if (hasAlbum)
					{
						nowPlaying.append(album);
						// "title (album, artist"
						if (hasArtist)
							nowPlaying.append(", ").append(artist);
						// "title (album, artist, year"
						if (hasYear)
							nowPlaying.append(", ").append(year);
					}
					else if (hasArtist)
					{
						// "title (artist"
						nowPlaying.append(artist);
						// "title (artist, year"
						if (hasYear)
							nowPlaying.append(", ").append(year);
					}
					else
					{
						// "title (year"
						if (hasYear)
							nowPlaying.append(year);
					}
					nowPlaying.append(")");
				}
				if (item.shouldShareUri())
				{
					uri = item.uri;
					if (nowPlaying.length() > 0)
						nowPlaying.append(" ");
					nowPlaying.append(uri);
				}
			}
			else
			{
				uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					nowPlaying.append(item.uri);
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying.toString());
	}

	/**
	 * Records the action and row in pendingPermissionType and pendingTrackIndex, then either acts
	 * at once when WRITE_EXTERNAL_STORAGE is held, asks for it with the menu group as request
	 * code, or first shows a rationale dialog. Because the groups double as request codes,
	 * onRequestPermissionsResult can map the answer back to a ringtone type.
	 */
	private void requestStoragePermission(int type, int rowId)
	{
		pendingPermissionType = type;
		pendingTrackIndex = rowId;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (!(android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED))
		{
			// When a rationale is due the request is sent only after OK; Cancel, back or any other
			// button resets the pending pair to -1.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_NEGATIVE:
									{
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										return;
									}
									case DialogInterface.BUTTON_POSITIVE:
									{
										String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
										// The dialog answers later, so the request code comes from
										// the stored pendingPermissionType rather than from the
										// method argument.
										ActivityCompat.requestPermissions(Radio234045.this, new String[] { permission }, pendingPermissionType);
										return;
									}
									default:
									{
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										return;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{permission}, type);
			return;
		}
		// Permission already held: the ringtone service starts right away for the matching
		// RingtoneManager type; any other group does nothing, and the pending pair is cleared
		// after.
		switch (type)
		{
			case MENU_GROUP_RINGTONE:
				setAsRingtone(rowId, RingtoneManager.TYPE_RINGTONE);
				break;
			case MENU_GROUP_NOTIFICATION_SOUND:
				setAsRingtone(rowId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MENU_GROUP_ALARM_SOUND:
				setAsRingtone(rowId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The request code is the menu group given to requestPermissions, and the row comes from
	 * pendingTrackIndex stored before asking; for example group 3 granted runs setAsRingtone(row,
	 * TYPE_ALARM). Denied or empty results do nothing, and the pending pair is cleared in every
	 * case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case MENU_GROUP_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case MENU_GROUP_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case MENU_GROUP_ALARM_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				// Codes other than the three ringtone groups belong to the superclass.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	// Convenience routines.
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(msg).setPositiveButton(android.R.string.ok,
						listener).setNegativeButton(android.R.string.cancel,
						listener).setOnCancelListener(
						cancelListener).create().show();
	}

	/**
	 * Last step of a track-info request: drops the running task and pending item, then on the
	 * handler's thread closes the wait dialog and opens the info dialog filled from item and
	 * stats. Posting through handler, which belongs to the main thread, lets this be called from a
	 * background callback.
	 */
	void showTrackInfo(final AudioItem item, final StreamStats stats)
	{
		trackInfoTask = null;
		gettingTrackInfo = null;
		Handler handler = this.handler;
		if (handler != null)
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_TRACK_INFO_WAIT);
					String lineSeparator = System.getProperty("line.separator");
					// Stream statistics are used only when stats is neither null nor the shared
					// empty instance. Example: item title "Station" with song title "Tune" gives a
					// dialog title of "Station", a blank line, then "Tune"; online != 0 reads as
					// online.
					if (stats != null && stats != StreamStats.empty())
					{
						trackInfoTitle = stats.getSongTitle().length() > 0 ? (item.title + lineSeparator + lineSeparator + stats.getSongTitle()) : item.title;
						trackInfoShoutcast = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
								getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, stats.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blank on this path, so onPrepareDialog
					// hides those three sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewMetadata(item.uri);
				}
			});
	}

	/**
	 * True for any non-null URI other than lastBadHtml; for such a URI a live stream's metadata is
	 * fetched, otherwise the dialog opens with empty stats.
	 */
	private boolean isNewMetadata(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing is true and the service
	 * holds this screen's playlist, so a service playing another list leaves play showing here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlaybackActive();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	/**
	 * One Toast is reused with its text replaced, so quick messages replace each other instead of
	 * queueing; null or empty text is ignored.
	 */
	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Step taken when WRITE_SETTINGS is not yet granted: on OK it opens the system write-settings
	 * screen for this package with REQUEST_WRITE_SETTINGS_PERMISSION, and onActivityResult then
	 * continues with requestStoragePermission using the stored pair. Every other outcome resets
	 * the pair to -1.
	 */
	private void requestWriteSettingsPermission(int type, int rowId)
	{
		pendingPermissionType = type;
		pendingTrackIndex = rowId;
		{
			showConfirmDialog(getString(R.string.write_settings_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_NEGATIVE:
								{
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									return;
								}
								case DialogInterface.BUTTON_POSITIVE:
								{
									Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
									// The package name in this URI is fixed, so it has to equal
									// the application's package for the settings screen to open on
									// this app.
									intent.setData(Uri.parse("package:com.brisarix"));
									startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
									return;
								}
								default:
								{
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									return;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					});
		}
	}

	/**
	 * Sets the playlist's shuffle mode and stores it into the preferences.
	 *
	 * @param mode      The shuffle mode.
	 * @param toastText Text to display in a pop-up toast.
	 */
	private void setPlaylistMode(ShuffleMode mode, String toastText)
	{
		// The mode goes onto both the activity's playlist and the service's playlist object, which
		// are the same instance after onServiceConnected adopts the service's list. It is then
		// stored under PLAYLIST_MODE_KEY, which getPlaylistMode reads before anything else.
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;

		// Also remember the state into the preferences.
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE_KEY, mode.name());
				// commit writes synchronously, so the stored mode is in place before the toast
				// shows.
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Sets the playlist's repeat-mode and stores it into the preferences.
	 *
	 * @param mode      The repeat mode.
	 * @param toastText Text to display in a pop-up toast.
	 */
	private void setRepeatMode(RepeatMode mode, String toastText)
	{
		// Repeat mode reaches the service through its setter, not through a field on the service's
		// playlist, and is also set on this playlist and stored under REPEAT_MODE_KEY.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		// Also remember the state into the preferences.
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * The time view is found lazily; a layout without it makes this a no-op.
	 */
	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * Color.WHITE means no usable color was given: the text color is then taken from the
	 * toolbar_theme attribute, and if that attribute is unset toolbarColorValue keeps its previous
	 * value. toolbarColorDark starts as that value and becomes the theme's accent when the theme
	 * exists. The final color tints play, pause and stop with SRC_IN and colors the title and time
	 * text.
	 */
	private void applyToolbarColor(int color)
	{
		if (color == Color.WHITE)
		{
			// Take the color from the toolbar theme.
			int toolbarThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeRes));
				toolbarColorValue = color;
			}
		}
		else
		{
			toolbarColorValue = color;
		}
		toolbarColorDark = toolbarColorValue;
		int toolbarThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0)
		{
			toolbarColorDark = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarThemeRes), toolbarColorValue);
		}
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
		TextView trackText = (TextView) findViewById(R.id.track_title);
		if (trackText != null)
			trackText.setTextColor(toolbarColorValue);
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null)
			timeText.setTextColor(toolbarColorValue);
		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null)
			stopImage.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks before starting SetRingtoneService: external storage mounted, a playlist present, a
	 * valid row, and an item that is not a live stream; each failure shows a long toast. The item,
	 * playlist folder and ringtone type travel to the service as extras.
	 */
	private void setAsRingtone(int rowId, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(rowId))
					selectedItem = playlist.getItem(rowId);
				if (selectedItem != null)
				{
					if (selectedItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!isCellularUnavailable())
					{
						if (ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.brisarix.SetRingtoneService.AUDIO_ITEM", selectedItem);
					intent.putExtra("com.brisarix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.brisarix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					// Run the service to set the ringtone.
					startService(intent);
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
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * statusText mirrors the shown title so it survives recreation through onSaveInstanceState and
	 * can be compared with the no-track text by the receiver.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Play a track from the playlist.
	 *
	 * @param rowId The track's row id.
	 */
	private void playTrack(int rowId)
	{
		// The playlist cursor moves first; the adapter lookup only confirms the row exists. With
		// no adapter, no item or no service nothing is sent, but the cursor has still moved.
		if (playlist != null)
			playlist.setCurrentIndex(rowId);
		RecyclerView recycler = this.recycler;
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem track = adapter != null ? adapter.getItem(rowId) : null;
		if (track != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_AUDIO;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.brisarix.extra.TRACK_INDEX", rowId);
			startService(intent);
			// Forces the track title view to be looked up again.
			trackTitleView = null;
			// When not yet bound, the same play intent is used to bind, and updatePlaybackUi runs
			// later from onServiceConnected instead of here.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException, so callers must pass one of them.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String name;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	/**
	 * Carries the playback position and state of the service's playlist over to a newly loaded one
	 * and hands the new playlist to the audio service.
	 */
	private void mergePlaylist(Playlist newPlaylist)
	{
		// Worked case: the service's copy of this list is at row 4; if row 4 still holds the
		// service's current item, 4 is kept, otherwise the item is searched in the new list by
		// identity and then by URI, and a valid result becomes the new cursor. A service playlist
		// that is not isSameAs the new one makes the method return untouched; a service with no
		// playlist simply receives the new one.
		if (audioService != null && newPlaylist != null)
		{
			Playlist playerPlaylist = audioService.getPlaylist();
			if (playerPlaylist != null)
			{
				Playlist.prepare();
				if (!playerPlaylist.equals(playlist))
				{
					if (!playerPlaylist.isSameAs(newPlaylist))
						return;
					int index = playerPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(playerPlaylist.getItem(index), audioService.getCurrentItem()))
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
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The player's state is copied so the new list reports the same playback state as
				// the service.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE_AUDIO;
		}
	}

	/**
	 * Negative rows, such as RecyclerView.NO_POSITION, are ignored; any other row plays at once.
	 */
	@Override
	public final void onTrackClick(int rowId)
	{
		if (rowId < 0)
			return;
		playTrack(rowId);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each menu item stores the row as its id and the action as its group, which
	 * onContextItemSelected reads back. With the flags as initialised in this class, only track
	 * info and share are added.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int rowId)
	{
		if (playlist != null && playlist.isValidIndex(rowId))
		{
			AudioItem item = playlist.getItem(rowId);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, rowId, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isCellularUnavailable())
				menu.add(MENU_GROUP_RINGTONE, rowId, 0, R.string.audio_context_menu_ringtone);
			if (notificationSoundAllowed)
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, rowId, 0, R.string.audio_context_menu_notification_sound);
			if (alarmSoundAllowed)
				menu.add(MENU_GROUP_ALARM_SOUND, rowId, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(MENU_GROUP_SHARE, rowId, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio234045_activity_title);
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

	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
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
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * The manager gets an empty playlist shell (path, modes, class-name id) through
	 * setCurrentPlaylist before the service starts, and the resource array ids through extras. It
	 * is asked to save to PLAYLIST_FILENAME after expanding; the receiver's PLAYLIST_EXPANDED and
	 * ERROR_EXPANDING branches stop the animation started here.
	 */
	private void startPlaylistExpand()
	{
		Intent expandIntent = new Intent("com.brisarix.Radio234045.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio234045_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.path = RES_DIRECTORY;
		builder.expandMode = ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = RepeatMode.OFF;
		builder.id = getClass().getName();
		// Hand the playlist to the manager service before it gets started.
		Radio234045_PlaylistManager.setCurrentPlaylist(builder.build());
		// Intent parameters.
		expandIntent.putExtra("com.brisarix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio234045_track_files);
		expandIntent.putExtra("com.brisarix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio234045_track_titles);
		expandIntent.putExtra("com.brisarix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio234045_track_descriptions);
		expandIntent.putExtra("com.brisarix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio234045_track_types);
		expandIntent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.brisarix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	// Create and/or update the recycler view adapter.
	private void setupAdapter()
	{
		// The adapter is created once and later reused through setPlaylist; the list scrolls to
		// the row saved under LIST_INDEX_KEY by savePreferences.
		if (recycler == null)
			return;
		if (recycler.getAdapter() == null)
		{
			recycler.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio234045));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		int topTrack = 0;
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			topTrack = prefs.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(topTrack);
		}
		// Optionally auto-start playing.
		if (playlist != null && audioService != null)
		{
			// An AutoPlayTrack row from the launch intent wins over autoPlayOnStart, which plays
			// row 0; both fire only when the service is stopped, or paused on another playlist.
			// autoPlayTrack returns to -1 whether or not it played, so it fires at most once.
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayOnStart)
					return;
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(0);
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * Order of sources: the stored preference, then the activity playlist's mode, then the
	 * service's, then SEQUENTIAL. A stored string that is not a ShuffleMode name makes valueOf
	 * throw. This store is the named PREFERENCES_NAME file, not the per-activity store used for
	 * list position.
	 */
	private ShuffleMode getPlaylistMode()
	{
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		String savedMode = prefs != null ? prefs.getString(PLAYLIST_MODE_KEY, null) : null;
		ShuffleMode mode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
		if (mode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			mode = ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Called from onPause and before a refresh. Stores the first fully visible row, with
	 * NO_POSITION (empty list or no row fully visible) stored as 0, plus the playlist's state and
	 * cursor, in the per-activity preferences. Nothing is stored while layoutManager is null.
	 */
	private void savePreferences()
	{
		if (layoutManager != null)
		{
			int topTrack = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topTrack == RecyclerView.NO_POSITION)
				topTrack = 0;
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(LIST_INDEX_KEY, topTrack);
					if (playlist != null)
					{
						editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and its playlist isSameAs this screen's; most receivers
	 * and controls use it to decide whether player events concern this screen.
	 */
	private boolean isPlaybackActive()
	{
		if (audioService != null && playlist != null)
		{
			Playlist playerPlaylist = audioService.getPlaylist();
			if (playlist.isSameAs(playerPlaylist))
				return true;
		}
		return false;
	}

	/**
	 * Before API 23 WRITE_SETTINGS is granted at install, so this returns true; from API 23 on,
	 * Settings.System.canWrite reports the user's choice.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWriteSettings = Settings.System.canWrite(this);
		else
			canWriteSettings = true;   // before Android 6.
		return canWriteSettings;
	}

	private boolean isCellularUnavailable()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The intent carries only the file name; the list itself goes through the manager's static
	 * setCurrentPlaylist, which must be set before startService so the manager saves this list.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.brisarix.Radio234045.PlaylistManager.action.SAVE", null, this,
				Radio234045_PlaylistManager.class);
		intent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio234045_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * On return from the write-settings screen the grant is read from canWriteSettings, not
	 * resultCode; if granted and the pair is still set, the storage step follows, otherwise the
	 * pair is reset.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS_PERMISSION:
			{
				if (canWriteSettings())
				{
					if (pendingPermissionType != -1 && pendingTrackIndex != -1)
						requestStoragePermission(pendingPermissionType, pendingTrackIndex);
				}
				else
				{
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
			default:
			{
				break;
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
	public void onClick(View view)
	{
		if (view == null)
			return;
		int id = view.getId();
		// Play hands this playlist to the service and plays its current index, or 0 when there is
		// no playlist; a -1 cursor is passed through as is.
		if (id == R.id.play)
		{
			// Start the audio service playing at the current or first track.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_AUDIO;
				final Class<? extends AudioService> cls = audioService.getClass();
				Intent intent = new Intent(audioService.getPlayAction(), null, this, cls);
				intent.putExtra("com.brisarix.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.brisarix.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				final Class<? extends AudioService> cls = audioService.getClass();
				startService(new Intent(audioService.getPauseAction(), null, Radio234045.this, cls));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				final Class<? extends AudioService> cls = audioService.getClass();
				startService(new Intent(audioService.getStopAction(), null, Radio234045.this, cls));
			}
		}
		else if (id == R.id.prev)
		{
			// Move to previous track ("shuffled" playlist aware).
			if (isPlaybackActive())
			{
				final Class<? extends AudioService> cls = audioService.getClass();
				startService(new Intent(audioService.getPreviousAction(), null, Radio234045.this, cls));
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView recycler = this.recycler;
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			// Move to next track ("shuffled" playlist aware).
			if (isPlaybackActive())
			{
				final Class<? extends AudioService> cls = audioService.getClass();
				startService(new Intent(audioService.getNextAction(), null, Radio234045.this, cls));
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView recycler = this.recycler;
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Click on the shuffle button.
			if (getPlaylistMode() == ShuffleMode.SEQUENTIAL)
				setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Click on the repeat mode button.
			switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF)
			{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AudioItem audioItem;
		// The item id is the playlist row and the group is the action, as set in
		// onCreateTrackMenu; id -1 is not a track item and goes to the superclass. Every known
		// group returns true.
		final int rowId = item.getItemId();
		if (rowId == -1)
			return super.onContextItemSelected(item);

		final int groupId = item.getGroupId();
		switch (groupId)
		{
			// Remembers the item in gettingTrackInfo and opens the wait dialog; the fetch itself
			// starts in onPrepareDialog for that dialog.
			case MENU_GROUP_TRACK_INFO:
			{
				if (playlist != null)
				{
					audioItem = playlist.getItem(rowId);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						gettingTrackInfo = audioItem;
						showDialog(DIALOG_TRACK_INFO_WAIT);
					}
				}
				break;
			}
			case MENU_GROUP_RINGTONE:
			{
				// Ringtone-type actions first need WRITE_SETTINGS and then storage permission,
				// each step possibly asking the user.
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
						requestStoragePermission(groupId, rowId);
					else
						requestWriteSettingsPermission(groupId, rowId);
				}
				break;
			}
			case MENU_GROUP_NOTIFICATION_SOUND:
			{
				if (notificationSoundAllowed)
				{
					if (canWriteSettings())
						requestStoragePermission(groupId, rowId);
					else
						requestWriteSettingsPermission(groupId, rowId);
				}
				break;
			}
			case MENU_GROUP_ALARM_SOUND:
			{
				if (alarmSoundAllowed)
				{
					if (canWriteSettings())
						requestStoragePermission(groupId, rowId);
					else
						requestWriteSettingsPermission(groupId, rowId);
				}
				break;
			}
			case MENU_GROUP_SHARE:
			{
				if (shareAllowed)
				{
					Intent intent = null;
					String shareText;
					if (playlist != null)
					{
						AudioItem shareItem = playlist.getItem(rowId);
						if (shareItem != null)
						{
							// Falls back to the station name from fallbackNameRes when
							// describeNowPlaying returns empty text.
							String nowPlaying = describeNowPlaying(shareItem);
							if (nowPlaying.length() != 0)
								shareText = nowPlaying;
							else
								shareText = getString(R.string.listening_to, StationNames.getStationName(this, fallbackNameRes));
							// Create the intent for sharing.
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null)
						startActivity(intent);
				}
				break;
			}
			case MENU_GROUP_ITEM_DOWNLOAD_AND_PLAY:
			{
				if (playlist != null)
				{
					audioItem = playlist.getItem(rowId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Request codes from IdGenerator keep each PendingIntent distinct; the
						// platform treats PendingIntents with the same request code and an equal
						// intent, extras aside, as one and would hand back the first. The play
						// intent carries the row, player type, playlist id, the manager's action
						// prefix, the title and a pending load intent for PLAYLIST_FILENAME.
						int requestId1 = IdGenerator.next();
						final Playlist fromPlaylist = this.playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.brisarix.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.brisarix.extra.TRACK_INDEX", rowId);
						playIntent.putExtra("com.brisarix.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO);
						if (fromPlaylist != null)
							playIntent.putExtra("com.brisarix.extra.PLAYLIST_ID", fromPlaylist.id);
						playIntent.putExtra("com.brisarix.extra.PLAYLIST_MANAGER_PREFIX", Radio234045_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.brisarix.extra.TITLE", title);
						Intent loadIntent = Radio234045_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.brisarix.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent onCompletedPending = PendingIntent.getService(this, requestId1, playIntent, 0);
						if (onCompletedPending != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.enqueueDownload(audioItem.uri, false, true, onCompletedPending);
							}
							else	// no audio cache service.
							{
								// Without a bound cache service the same download-and-play request
								// is sent as a started-service intent with AUTOPLAY true.
								final Intent intent = new Intent("com.brisarix.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.brisarix.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.brisarix.extra.AUTOPLAY", true);
								intent.putExtra("com.brisarix.extra.AUTOPLAY_INTENT", onCompletedPending);
								this.startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case MENU_GROUP_ITEM_DOWNLOAD:
			{
				if (playlist != null)
				{
					audioItem = playlist.getItem(rowId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Plain download: through the bound cache service, or as a DOWNLOAD intent
						// with AUTOPLAY false.
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri);
						}
						else
						{
							final Intent intent = new Intent("com.brisarix.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.brisarix.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.brisarix.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}
				break;
			}
			case MENU_GROUP_ITEM_CANCEL_DOWNLOAD:
			{
				if (playlist != null && audioCacheService != null)
				{
					audioItem = playlist.getItem(rowId);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case MENU_GROUP_ITEM_PLAY:
			case MENU_GROUP_NAME_CLICKED:
			{
				playTrack(rowId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case MENU_GROUP_ITEM_PAUSE:
			{
				if (audioService != null && playlist != null)
				{
					// Pause and stop act only when this row is the current track of this playlist
					// inside the service, so other rows' menu choices are ignored.
					boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(rowId);
					if (isCurrentTrack)
					{
						audioService.playerType = PLAYER_TYPE_AUDIO;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, Radio234045.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case MENU_GROUP_ITEM_STOP:
			{
				if (audioService != null && playlist != null)
				{
					boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(rowId);
					if (isCurrentTrack)
					{
						audioService.playerType = PLAYER_TYPE_AUDIO;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null, Radio234045.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case MENU_GROUP_CLEAR_PLAYBACK_MARKER:
			{
				if (audioService != null && playlist != null)
				{
					// Resets the stored progress for the row to 0; for the current track playback
					// is stopped first. The list redraws only when something was reset.
					boolean handled = false;
					boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(rowId);
					if (isCurrentTrack)
					{
						audioService.playerType = PLAYER_TYPE_AUDIO;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(rowId), 0);
						handled = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(rowId), 0);
						handled = true;
					}
					if (handled)
					{
						RecyclerView recycler = this.recycler;
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case MENU_GROUP_ITEM_DELETE:
			{
				if (playlist != null)
				{
					audioItem = playlist.getItem(rowId);
					if (audioItem != null)
					{
						// Deletes the cached copy through the bound service, or as a DELETE intent
						// when the cache service is not bound.
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(audioItem.uri);
						}
						else	// no audio cache service.
						{
							final Intent intent = new Intent("com.brisarix.AudioCache.action.DELETE", null, this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.brisarix.extra.FROM_URI", audioItem.uri);
							startService(intent);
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
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio234045_activity_title);
		// Initialize the music controls.
		final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			// The stub becomes the radio_controls layout; NO_ID keeps the layout root's own id,
			// and a failed inflate hides the stub.
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null)
				viewStub.setVisibility(View.GONE);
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
		// Show the list of audio/video tracks.
		{
			recycler = (RecyclerView) findViewById(R.id.recycler);
			recycler.setHasFixedSize(true);
			layoutManager = new LinearLayoutManager(this);
			recycler.setLayoutManager(layoutManager);
		}
		// Looked up only while still -1, then used as the station name fallback when sharing.
		if (fallbackNameRes == -1)
			fallbackNameRes = StationNames.getStationId(this);

		// Restore activity information.
		boolean trackInfoPending = false;
		// Restores dialog text, the pending info item, the title and the refresh flags saved by
		// onSaveInstanceState; a restored gettingTrackInfo marks a track-info request still open.
		if (savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_SHOWING_KEY);
			this.lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
			this.gettingTrackInfo = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (gettingTrackInfo != null)
				trackInfoPending = true;
			this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			this.statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
			refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}

		// See if we got here from a notification.
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// AutoPlayTrack names a row to play once the service is ready, -1 meaning none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Should we automatically start playing?
		this.autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// When the manager is already loading, no new request is sent; only the flags are rebuilt
		// on a fresh start, and the animation shows while an expansion runs.
		boolean playlistManagerBusy = Radio234045_PlaylistManager.isLoading(this);
		if (!playlistManagerBusy)
		{
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio234045_track_types, R.array.Radio234045_track_files);
			if (playlistIsExpandable)
			{
				// Start the playlist refresh and re-expansion.
				refreshNeeded = true;
				long maxAgeMilliseconds;
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; while the track-info dialog is
				// showing or pending the manager gets 0 instead.
				if (showingTrackInfo || trackInfoPending)
					maxAgeMilliseconds = 0;
				else
					maxAgeMilliseconds = 1000L * 60 * 60 * 24;
				Intent loadIntent = new Intent("com.brisarix.Radio234045.PlaylistManager.action.LOAD", null,
						this, Radio234045_PlaylistManager.class);
				loadIntent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
				loadIntent.putExtra("com.brisarix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
				startService(loadIntent);
			}
			else
			{
				// A list that needs no expansion is built synchronously from the four resource
				// arrays and bound at once, with no manager involved.
				PlaylistBuilder builder = new PlaylistBuilder(this);
				builder.path = RES_DIRECTORY;
				PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio234045_track_files, R.array.Radio234045_track_titles,
						R.array.Radio234045_track_descriptions, R.array.Radio234045_track_types);
				trackBuilder.expandMode = ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getPlaylistMode();
				trackBuilder.repeatMode = RepeatMode.OFF;
				trackBuilder.id = this.getClass().getName();
				playlist = trackBuilder.build();

				setupAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				refreshNeeded = playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Radio234045_track_types, R.array.Radio234045_track_files);
			}
			if (Radio234045_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		// Volume keys on this screen adjust the music stream rather than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the ads.
		final LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adContainer);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// White asks applyToolbarColor to take the text color from the toolbar theme until
		// onToolbarSwatchReady supplies a real one.
		applyToolbarColor(Color.WHITE);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		final Radio234045 activity;
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO_WAIT:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the wait dialog cancels the running fetch, forgets the item,
						// and removes the dialog so the next request builds a fresh one.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_TRACK_INFO_WAIT);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			case DIALOG_TRACK_INFO:
			{
				activity = this;
				// The info view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				activity.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(
								activity.trackInfoView).setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog,
														int whichButton)
									{
										// Clearing showingTrackInfo stops onPrepareDialog from
										// filling the view and records the dialog as closed in
										// saved state.
										showingTrackInfo = false;
									}
								}).setOnCancelListener(
								new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel(
											DialogInterface dialog)
									{
										showingTrackInfo = false;
									}
								});
				dialog = builder.create();
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item shows only when shareMenuVisible; the refresh item exists only when
		// refreshNeeded, and a progress requested before the menu existed (progressPending) starts
		// now that refreshItem is set.
		if (shareMenuVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		final LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adContainer);
	}

	@Override
	protected void onDestroy()
	{
		// The fetch is cancelled and the service reference dropped so nothing later reaches this
		// destroyed activity through them.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			case R.id.share:
			{
				// Get the text to share.
				String nowPlaying = "";
				// Sharing prefers the service's now-playing text unless it is the no-track string,
				// appends the current item's URI when shareable, falls back to describing this
				// playlist's cursor item, and finally to the station name.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						nowPlaying = getString(R.string.listening_to, trackTitle);

					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.shouldShareUri())
					{
						if (nowPlaying.length() > 0)
							nowPlaying += " ";
						nowPlaying += item2.uri;
					}
				}
				else if (playlist != null)
				{
					if (playlist.getCurrentIndex() != -1)
						nowPlaying = describeNowPlaying(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0)
					nowPlaying = getString(R.string.listening_to, StationNames.getStationName(this, fallbackNameRes));
				// Create the intent for sharing.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				this.startActivity(intent);
				handled = true;
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				// Shuffle items return false so the superclass also sees them after the mode is
				// changed.
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				else
					handled = false;
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
					handled = false;
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
					handled = false;
				break;
			}
			case R.id.refresh:
			{
				// Save the list position, then re-expand the playlist.
				savePreferences();
				startPlaylistExpand();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getStopAction(), null, Radio234045.this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			default:
			{
				handled = false;
				break;
			}
		}
		if (handled)
			return true;
		else if (super.onOptionsItemSelected(item))
			return true;
		return false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saving on pause keeps the list position and playlist cursor even if the process is ended
		// while in the background.
		savePreferences();

		configurationChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			// Fills the dialog only while showingTrackInfo is set. For each of artist, album,
			// year, stream statistics and description, heading, divider and text show together
			// when the value is non-empty and are GONE otherwise; an empty title shows
			// track_has_no_title.
			if (showingTrackInfo && trackInfoView != null)
			{
				View v;
				TextView textView;
				v = trackInfoView.findViewById(R.id.title_text);
				if (v != null)
				{
					textView = (TextView) v;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if (artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if (artistView != null)
						artistView.setVisibility(View.GONE);
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if (albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					if (albumView != null)
						albumView.setVisibility(View.GONE);
				}
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if (yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if (yearView != null)
						yearView.setVisibility(View.GONE);
				}
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);
					if (shoutcastView != null)
					{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastView != null)
						shoutcastView.setVisibility(View.GONE);
				}
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionView != null)
					{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						// The restore scroll is posted so it runs after the new text is laid out;
						// scrolling earlier would be clamped to the old content height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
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
				else
				{
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					if (descriptionView != null)
						descriptionView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_TRACK_INFO_WAIT)
		{
			// Chooses the fetch by item type: a live stream with a new URI uses MetadataFetchTask,
			// a live stream whose URI equals lastBadHtml opens the dialog at once with empty
			// stats, an asset uses AssetInfoTask, and anything else uses StreamInfoTask.
			final AudioItem audioItem = gettingTrackInfo;
			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					if (isNewMetadata(audioItem.uri))
					{
						gettingTrackInfo = audioItem;
						Radio234045MetadataCallback callback = new Radio234045MetadataCallback(this, audioItem);
						MetadataFetchTask metadataFetchTask = new MetadataFetchTask(callback);
						trackInfoTask = metadataFetchTask;
						metadataFetchTask.execute(audioItem.uri);
					}
					else
					{
						StreamStats stats = StreamStats.empty();
						showTrackInfo(audioItem, stats);
					}
				}
				else
				{
					gettingTrackInfo = audioItem;
					final Radio234045TrackInfoCallback callback = new Radio234045TrackInfoCallback(this, audioItem);
					if (audioItem.isAsset())
					{
						final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try
						{
							String fromUri = audioItem.uri;
							String assetFolder = playlist.folder;
							// Asset path example: folder "radio" and URI "a.mp3" give
							// "radio/a.mp3"; a null or empty folder uses the URI alone.
							String assetPath = assetFolder != null && !"".equals(assetFolder)
									? assetFolder + "/" + fromUri : fromUri;
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
							assetInfoTask.execute(assetFileDescriptor);
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the request state is cleared and a
							// runnable is posted to the main thread instead of starting a task.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;
							Handler handler = Radio234045.this.handler;
							if (handler != null)
								handler.post(new Radio234045TrackInfoRunnable(this, audioItem));
						}
					}
					else
					{
						final StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(audioItem.uri);
					}
				}
			}
			else
			{
				// With no pending item an error runnable is posted, so the wait dialog does not
				// stay open with nothing to wait for.
				Handler handler = this.handler;
				if (handler != null)
					handler.post(new Radio234045TrackErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Ads refresh on restart only for a list that needs expanding.
		if (playlistIsExpandable)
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
		// Set when the activity is being kept across a configuration change; onPause sets it back
		// to false.
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// The pending item is saved so onCreate can see a track-info request still open and ask
		// the manager for a fresh load.
		if (gettingTrackInfo != null)
			savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, gettingTrackInfo);
		savedInstanceState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
		savedInstanceState.putBoolean(TRACK_INFO_SHOWING_KEY, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise the last
		// stored trackInfoScrollY is not written.
		if (showingTrackInfo && trackInfoView != null)
		{
			// Save the scroll position of the track info dialog.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressPending);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshNeeded);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistIsExpandable);
		savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The playback mode is read again on each start so a change made elsewhere takes effect
		// here.
		playbackMode = PodcastPreferences.getPlaybackMode(this);

		// Bind the audio service.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.brisarix.audio.action.START", null, Radio234045.this, AudioService.class);
			intent.putExtra("com.brisarix.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO);
			bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound separately; cacheConnection runs the first cache sync once it
		// connects.
		if (!cacheServiceBound)
			bindService(new Intent("com.brisarix.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Register to events from the AudioService.
		{
			IntentFilter stateFilter;

			// Each receiver is created and registered once per start, guarded by its null
			// reference, and unregistered and nulled in onStop.
			if (audioServiceReceiver == null)
			{
				stateFilter = new IntentFilter("com.brisarix.broadcast.STATE_CHANGED");
				stateFilter.addAction("com.brisarix.broadcast.NOW_PLAYING_TEXT_CHANGED");
				stateFilter.addAction("com.brisarix.broadcast.POSITION_CHANGED");
				stateFilter.addAction("com.brisarix.broadcast.TRACK_CHANGED");
				stateFilter.addAction("com.brisarix.broadcast.ERROR");
				stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
				audioServiceReceiver = new AudioServiceReceiver();
				if (audioServiceReceiver != null)
				{
					broadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
				}
			}
		}
		// Register for ring-tone events from the ring-tone service.
		{
			IntentFilter stateFilter;

			if (setRingtoneReceiver == null)
			{
				stateFilter = new IntentFilter("com.brisarix.SetRingtoneService.RINGTONE_SET");
				stateFilter.addAction("com.brisarix.SetRingtoneService.ERROR");
				stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
				setRingtoneReceiver = new SetRingtoneReceiver();
				if (setRingtoneReceiver != null)
				{
					broadcastManager.registerReceiver(setRingtoneReceiver, stateFilter);
				}
			}
		}
		// Register for events from the PlaylistManager.
		{
			IntentFilter stateFilter;

			if (playlistManagerReceiver == null)
			{
				stateFilter = new IntentFilter("com.brisarix.Radio234045.PlaylistManager.broadcast.PLAYLIST_LOADED");
				stateFilter.addAction("com.brisarix.Radio234045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				stateFilter.addAction("com.brisarix.Radio234045.PlaylistManager.broadcast.PLAYLIST_SAVED");
				stateFilter.addAction("com.brisarix.Radio234045.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				stateFilter.addAction("com.brisarix.Radio234045.PlaylistManager.broadcast.ERROR");
				stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
				playlistManagerReceiver = new PlaylistManagerReceiver();
				if (playlistManagerReceiver != null)
				{
					broadcastManager.registerReceiver(playlistManagerReceiver, stateFilter);
				}
			}
		}
		// Does nothing until the audio service is bound; onServiceConnected calls it again.
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistIsExpandable)
		{
			// An expandable list is saved on stop unless the manager is already saving.
			if (!Radio234045_PlaylistManager.isSaving(this))
				savePlaylist();
		}

		// A running cache sync is cancelled before the services it reads are unbound.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(playlistConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// These views are found again lazily; a null trackTitleView also makes updatePlaybackUi
		// reload the title from the service.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor)
	{
		// A white background counts as no swatch and leaves the controls' background unchanged;
		// the body text color always goes through applyToolbarColor.
		if (backgroundColor != Color.WHITE)
		{
			toolbarColor = backgroundColor;
			LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicLayout != null)
				musicLayout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(bodyTextColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	// Shows the refresh progress, or remembers to do so once the menu item exists.
	private void startRefreshAnimation()
	{
		// The expanded action view of the refresh item serves as the progress display;
		// progressPending is saved in state so a pending start survives recreation.
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * Runs only while the service plays this list: the title is reloaded only when trackTitleView
	 * is not cached, a position of -1 shows 0:00, and while playing progressUpdater is scheduled
	 * one second later.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlaybackActive())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				String timeAsText = (position != -1) ? TimeFormatter.format(position) : "0:00";
				setTimeText(timeAsText);
				if (audioService.isPlaying())
					if (timeCurrentView != null)
						timeCurrentView.postDelayed(progressUpdater, 1000);
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Groups 1 to 3 also serve as permission request codes in requestStoragePermission and
	 * onRequestPermissionsResult, so those values must stay matched across both methods.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_ITEM_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_ITEM_DOWNLOAD = 12;
	private static final int MENU_GROUP_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_ITEM_PLAY = 14;
	private static final int MENU_GROUP_NAME_CLICKED = 15;
	private static final int MENU_GROUP_ITEM_PAUSE = 16;
	private static final int MENU_GROUP_ITEM_STOP = 17;
	private static final int MENU_GROUP_CLEAR_PLAYBACK_MARKER = 18;
	private static final int MENU_GROUP_ITEM_DELETE = 19;
	/**
	 * Request code for the write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Player type set on the service and sent with play and bind intents from this screen.
	 */
	private static final int PLAYER_TYPE_AUDIO = 3;

	/**
	 * Keys for values kept across recreation through onSaveInstanceState and onCreate.
	 */
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String LAST_BAD_HTML_KEY = "LastBad7Html";

	/**
	 * Named preferences file holding shuffle and repeat modes, separate from the per-activity
	 * preferences used for list position.
	 */
	private static final String PREFERENCES_NAME = "com.brisarix.AudioActivity";
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

	/**
	 * Folder given to every PlaylistBuilder on this screen.
	 */
	private static final String RES_DIRECTORY = "Radio234045/radio_playlist_804846_516441_234045";
	private static final String PLAYLIST_FILENAME = "Radio234045_playlist.json";

	private static final String TRACK_INFO_SHOWING_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * Dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO_WAIT = 3;
	private static final int DIALOG_TRACK_INFO = 2;

	private static boolean enabled = true;
	private static AndromoPreferences activityHelper = new AndromoPreferences();

	/**
	 * -1 until onCreate looks up the station id; used when sharing has no track text.
	 */
	int fallbackNameRes = -1;
	int trackInfoScrollY;
	/**
	 * Action and row awaiting a permission answer; -1 means no request is in progress.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Track-info dialog content, kept in fields so onPrepareDialog can refill it after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	boolean showingTrackInfo;
	String trackInfoDescription;
	/**
	 * True when the refresh animation was requested while the menu item did not exist yet.
	 */
	private boolean progressPending;
	/**
	 * True when the playlist needs expanding, which is what makes the refresh menu item appear.
	 */
	private boolean refreshNeeded;
	protected LinearLayoutManager layoutManager;

	/**
	 * Row to auto-play from the launch intent, -1 for none; cleared after one use.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayOnStart;
	private boolean playlistIsExpandable;
	private boolean configurationChanging;
	/**
	 * Item whose info is being fetched; non-null from the menu choice until showTrackInfo or a
	 * cancel.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running track-info fetch, cancelled when the wait dialog is cancelled or the activity is
	 * destroyed.
	 */
	BackgroundTask trackInfoTask;
	volatile String lastBadHtml;
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	private boolean statusBlinkOn = false;
	/**
	 * Created with the activity on the main thread, so posted runnables touch views safely from
	 * background callbacks.
	 */
	private final Handler handler = new Handler();
	private int toolbarColor;
	private int toolbarColorDark = -536870913;
	private int toolbarColorValue = -536870913;
	/**
	 * True from a bindService call until onStop, so onStart does not bind twice.
	 */
	private boolean serviceBinding = false;
	private int displayRotation = -1;
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	private String statusText;
	private View trackInfoView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Set in onServiceConnected and cleared in onDestroy; null until the bind completes, so every
	 * use checks it.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	protected RecyclerView recycler;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean serviceBound = false;
	/**
	 * This screen's list; onServiceConnected may replace it with the service's own instance so
	 * both share one cursor and mode.
	 */
	private Playlist playlist;
	private Radio234045.CacheSyncTask cacheSyncTask;
	private Playlist.PlaylistLoader titleLoader;
	private LocalBroadcastManager broadcastManager;
	private Toast toast = null;
	private MenuItem refreshItem;

	private ServiceConnection playlistConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// serviceRef may no longer hold the service, so audioService can still be null here
			// and is checked below.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == PlaybackState.Paused)
			{
				if (statusBlinker != null)
					statusBlinker.start();
			}
			if (playlist != null && audioService != null)
			{
				Playlist playerPlaylist = audioService.getPlaylist();
				// A non-empty service list that isSameAs ours is adopted, so cursor and mode
				// changes on either side are shared; an empty or absent service list receives
				// ours; a different non-empty list is left playing.
				if (playerPlaylist != null && playerPlaylist.size() != 0)
				{
					if (playlist.isSameAs(playerPlaylist))
					{
						playlist = playerPlaylist;
						audioService.playerType = PLAYER_TYPE_AUDIO;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(playerPlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_AUDIO;
					audioService.setAutoStart(false);
				}
				// The auto-play row is used once and also cancels autoPlayOnStart; this path
				// returns before syncCache.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
					return;
				}
				if (autoPlayOnStart)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
						playTrack(0);
					autoPlayOnStart = false;
				}
			}
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// The cache file is selected and the activity's own cache file merged before the first
			// sync, so the sync reads the selected file's records.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio234045_cache.dat");
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			titleLoader = null;
		}
	};

	private void syncCache()
	{
		// A newer sync supersedes an older one: the old task is cancelled with interruption and a
		// fresh one, wired to this activity, starts.
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	// Blinks the elapsed time while playback is paused.
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				// statusBlinkOn flips on every tick, so the time view alternates between VISIBLE
				// and INVISIBLE.
				if (statusBlinkOn)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				statusBlinkOn = !statusBlinkOn;
			}
		}
	});

	// Updates the seek bar and elapsed time once a second while playing.
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// With a seek bar the next tick is posted on it; without one it goes through the time
			// view. A position of -1 sets the bar to -1 and shows 0:00, and ticks stop once the
			// service is no longer playing.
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
						seekBar.postDelayed(progressUpdater, 1000L);
					return;
				}
				int position = audioService.getPosition();
				if (position != -1)
					setTimeText(TimeFormatter.format(position));
				else
					setTimeText("0:00");
				if (audioService.isPlaying())
					timeCurrentView.postDelayed(progressUpdater, 1000L);
			}
		}
	};
}
