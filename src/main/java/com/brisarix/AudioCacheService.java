/*
 * Keeps the audio cache map for one selected cache file and coordinates the services that load,
 * save, download and update entries, starting each with an intent and listening for its local
 * broadcasts. currentFileName names the map held in cache. loadingFileName and savingFileName mark
 * a load or save in flight, so a repeated request for the same file is skipped and stale outcome
 * broadcasts are ignored. Each map status change sets lastChangeTime, and comparing it with
 * lastSaveTime decides whether a save is due. queuedItems and activeTaskCount track downloads;
 * when the last one ends, the map is saved if changed and the service leaves the foreground. Maps
 * are handed between components by file name through a static registry, and results go back out as
 * AudioCache broadcasts.
 */
package com.brisarix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients call the public methods on the held map; each one does nothing, or returns a
 * neutral value, once onDestroy has cleared the map.
 */
public class AudioCacheService extends Service implements CacheDialog
{

	/**
	 * Process-wide registry, keyed by cache file name, through which maps pass between this
	 * service and other components via getCache. It stays null until the first registerCache call
	 * with a usable name.
	 */
	private static Map< String, AudioCacheMap > cacheRegistry;

	/**
	 * Name of the file whose map is in cache, empty until a file is selected. New downloads are
	 * tagged with it, and downloader broadcasts are matched against it.
	 */
	private String currentFileName = "";
	/**
	 * Checked after every save outcome: a non-empty value is loaded and then cleared.
	 */
	private String pendingFileName = "";

	/**
	 * File whose load is in flight, or empty when idle. Loader cancel and error broadcasts count
	 * only when their file name equals it, and startLoading skips a name equal to it.
	 */
	private String loadingFileName;
	/**
	 * File whose save is in flight, or empty when idle. Saver broadcasts for any other name are
	 * ignored, and startSaving skips a name equal to it.
	 */
	private String savingFileName;

	/**
	 * Counts downloads this service is waiting on; each terminal broadcast for a queued key
	 * decrements it, clamped at zero, and reaching zero triggers the save check and
	 * stopForeground.
	 */
	private int activeTaskCount;

	/**
	 * Keys whose download is in flight. It is set back to null as soon as the last key is removed,
	 * so callers test membership through isQueued rather than the field.
	 */
	private Set< String > queuedItems;

	/**
	 * Attached to every map this service adopts, so file deletions made by a map surface as
	 * DELETED or ERROR broadcasts.
	 */
	private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener()
	{

		public final void onDeleteResult( final String key, final String path, final boolean deleted )
		{

			if (deleted)
			{
				broadcastDeleted( key, path );
			}
			else
			{
				broadcastFileError( key, getString( R.string.unable_to_delete_file, path ) );
			}

		}

	};

	/**
	 * Field initializers run before onCreate, which swaps in a fresh map only if this one is null
	 * or the EMPTY instance.
	 */
	AudioCacheMap cache = new AudioCacheMap( deleteListener );

	/**
	 * Milliseconds of the last SAVED outcome for savingFileName; only that broadcast sets it.
	 */
	private long lastSaveTime;
	/**
	 * Milliseconds of the last status change or completed load. For example, a change at 5000 with
	 * a save at 4000 makes hasChanged true until the next save.
	 */
	private long lastChangeTime;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * All receivers and outgoing broadcasts go through this in-process manager, so none of them
	 * leave the app.
	 */
	android.support.v4.content.LocalBroadcastManager localBroadcaster;

	private AudioCacheUpdaterReceiver updaterReceiver;

	private FileDownloaderReceiver downloaderReceiver;

	private AudioCacheSaverReceiver saverReceiver;

	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Receives a copy of every status change relayed by cacheListener whenever it is non-null.
	 */
	private CacheDialog.StatusListener statusListener;

	/**
	 * An empty or null name is ignored, a null cache removes the entry, and any other value
	 * replaces whatever was stored under the name.
	 */
	public static void registerCache( final String fileName, final AudioCacheMap cache )
	{

		if (fileName == null || fileName.length() <= 0)
		{
			return;
		}

		if (cacheRegistry == null)
		{
			cacheRegistry = new ConcurrentHashMap< String, AudioCacheMap >();
		}

		if (cacheRegistry != null)
		{
			if (cache != null)
			{
				cacheRegistry.put( fileName, cache );
			}
			else
			{
				cacheRegistry.remove( fileName );
			}
		}

	}

	/**
	 * Returns null both for an empty name and before the registry exists, so callers cannot tell
	 * those cases from an unregistered name.
	 */
	public static AudioCacheMap getCache( final String fileName )
	{

		if (fileName == null || fileName.length() <= 0 || cacheRegistry == null)
		{
			return null;
		}

		return cacheRegistry.get( fileName );

	}

	/**
	 * Each bind gets a new binder wrapping this instance.
	 */
	@Override
	public IBinder onBind( final Intent intent )
	{
		return new ServiceBinder< AudioCacheService >( this );
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved( final Intent rootIntent )
	{
		super.onTaskRemoved( rootIntent );
	}

	/**
	 * Returning true asks the platform to call onRebind rather than onBind when clients bind again
	 * after all have unbound.
	 */
	@Override
	public boolean onUnbind( final Intent intent )
	{
		return true;
	}

	/**
	 * Sets up the notification channel, ensures a usable map with cacheListener attached, and
	 * registers the four receivers; each registration is guarded by a null check on its receiver
	 * field.
	 */
	@Override
	public void onCreate()
	{

		super.onCreate();

		localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance( this );

		notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );

		// On API 26 and later, a notification posted to a channel that does not exist is not
		// shown, so the channel is created before any download notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{

			// The id "audio_cache" must match the channel id given to the builder in
			// getNotificationBuilder.
			NotificationChannel channel = new NotificationChannel( "audio_cache", getString( R.string.audio_manager_notification_channel ), android.app.NotificationManager.IMPORTANCE_LOW );
			channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
			channel.setShowBadge( false );
			channel.enableLights( false );
			channel.enableVibration( false );
			notificationManager.createNotificationChannel( channel );

		}

		// A map that is null or the EMPTY instance is replaced, so status writes always land on a
		// map owned by this service.
		if (cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap( deleteListener );
		}

		// Without this listener, status changes would not update lastChangeTime and saveIfChanged
		// would never save.
		cache.statusListener = cacheListener;

		if (downloaderReceiver == null)
		{

			final IntentFilter downloaderFilter = new IntentFilter( "com.brisarix.FileDownloader.broadcast.DOWNLOADED" );
			downloaderFilter.addAction( "com.brisarix.FileDownloader.broadcast.DOWNLOADING" );
			downloaderFilter.addAction( "com.brisarix.FileDownloader.broadcast.PROGRESS" );
			downloaderFilter.addAction( "com.brisarix.FileDownloader.broadcast.CANCELLED" );
			downloaderFilter.addAction( "com.brisarix.FileDownloader.broadcast.ERROR" );
			downloaderFilter.addCategory( Intent.CATEGORY_DEFAULT );

			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null)
			{
				localBroadcaster.registerReceiver( downloaderReceiver, downloaderFilter );
			}

		}

		if (saverReceiver == null)
		{

			final IntentFilter saverFilter = new IntentFilter( "com.brisarix.AudioCacheSaver.broadcast.SAVED" );
			saverFilter.addAction( "com.brisarix.AudioCacheSaver.broadcast.CANCELLED" );
			saverFilter.addAction( "com.brisarix.AudioCacheSaver.broadcast.ERROR" );
			saverFilter.addCategory( Intent.CATEGORY_DEFAULT );

			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null)
			{
				localBroadcaster.registerReceiver( saverReceiver, saverFilter );
				// Starting with an empty savingFileName means no save counts as in flight, so the
				// first startSaving goes ahead.
				savingFileName = "";
			}

		}

		if (loaderReceiver == null)
		{

			final IntentFilter loaderFilter = new IntentFilter( "com.brisarix.AudioCacheLoader.broadcast.LOADED" );
			loaderFilter.addAction( "com.brisarix.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
			loaderFilter.addAction( "com.brisarix.AudioCacheLoader.broadcast.CANCELLED" );
			loaderFilter.addAction( "com.brisarix.AudioCacheLoader.broadcast.ERROR" );
			loaderFilter.addCategory( Intent.CATEGORY_DEFAULT );

			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null)
			{
				localBroadcaster.registerReceiver( loaderReceiver, loaderFilter );
				// loadingFileName is null until this point; resetting it to empty means the first
				// startLoading is not skipped.
				loadingFileName = "";
			}

		}

		if (updaterReceiver == null)
		{

			final IntentFilter updaterFilter = new IntentFilter( "com.brisarix.AudioCacheUpdater.broadcast.SAVED" );
			updaterFilter.addAction( "com.brisarix.AudioCacheUpdater.broadcast.CANCELLED" );
			updaterFilter.addAction( "com.brisarix.AudioCacheUpdater.broadcast.ERROR" );
			updaterFilter.addCategory( Intent.CATEGORY_DEFAULT );

			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null)
			{
				localBroadcaster.registerReceiver( updaterReceiver, updaterFilter );
			}

		}

	}

	/**
	 * Handles the saver's three outcomes for savingFileName: each clears the in-flight mark and
	 * starts any pending load. Only SAVED updates lastSaveTime, so after a cancel or error
	 * hasChanged stays true and the next saveIfChanged tries again.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{

		public void onReceive( final Context context, final Intent intent )
		{

			final String action = intent.getAction();

			if ("com.brisarix.AudioCacheSaver.broadcast.SAVED".equals( action ))
			{

				final String fileName = intent.getStringExtra( "com.brisarix.extra.FILENAME" );

				if (fileName != null && fileName.equals( savingFileName ))
				{

					// Stamping the save time makes hasChanged false until the map changes again.
					lastSaveTime = System.currentTimeMillis();

					broadcastSaved( fileName );

					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						// The pending load starts only after the save outcome, so the file is
						// never loaded while its save is still running.
						startLoading( pendingFileName );
						pendingFileName = "";
					}

				}

			}
			else if ("com.brisarix.AudioCacheSaver.broadcast.CANCELLED".equals( action ))
			{

				final String fileName = intent.getStringExtra( "com.brisarix.extra.FILENAME" );

				if (fileName != null && fileName.equals( savingFileName ))
				{

					broadcastCancelled( fileName );

					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						startLoading( pendingFileName );
						pendingFileName = "";
					}

				}

			}
			else if ("com.brisarix.AudioCacheSaver.broadcast.ERROR".equals( action ))
			{

				final String fileName = intent.getStringExtra( "com.brisarix.extra.FILENAME" );

				if (fileName != null && fileName.equals( savingFileName ))
				{

					broadcastError();

					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						startLoading( pendingFileName );
						pendingFileName = "";
					}

				}

			}

		}

	}

	/**
	 * Handles loader outcomes in two modes, chosen by the MERGE_AND_DELETE extra. In merge mode,
	 * another file's loaded map absorbs the current map, takes its place under currentFileName,
	 * and the source file is deleted and marked not found. In normal mode, only a load of the
	 * current file is applied.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{

		public void onReceive( final Context context, final Intent intent )
		{

			final String action = intent.getAction();

			if ("com.brisarix.AudioCacheLoader.broadcast.LOADED".equals( action ))
			{

				final String fileName = intent.getStringExtra( "com.brisarix.extra.FILENAME" );

				if (fileName != null && fileName.length() > 0)
				{

					if (intent.getBooleanExtra( "com.brisarix.extra.MERGE_AND_DELETE", false ))
					{

						// A merge of the current file onto itself is ignored, because the loaded
						// map would replace the one it merges from.
						if (! fileName.equals( currentFileName ))
						{

							// The loaded map is looked up in the registry by file name; if none is
							// registered, the broadcast has no effect.
							final AudioCacheMap cache = getCache( fileName );

							if (cache != null)
							{

								cache.deleteListener = deleteListener;
								cache.statusListener = cacheListener;

								if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null)
								{
									// The current map is passed to the loaded map's mergeFrom, and
									// the loaded map then becomes current, so entries gathered so
									// far are carried over rather than dropped.
									cache.mergeFrom( AudioCacheService.this.cache );
								}

								AudioCacheService.this.cache = cache;

								// Registering under currentFileName makes getCache for the current
								// file return the merged map, which the next save then writes.
								registerCache( currentFileName, AudioCacheService.this.cache );

								final File file = getFileStreamPath( fileName );

								final String path = file.getAbsolutePath();

								// The delete runs asynchronously and its callback ignores the
								// result, so a failed deletion is not reported.
								if (file.exists())
								{
									(new FileDeleteTask( new FileDeleteTask.DeleteCallback()
									{
										public final void onComplete( final boolean result )
										{
										}
									} )).execute( path );
								}

								// The flag makes isFileDeleted true, so mergeAndDelete will not
								// load this file again.
								markNotFound( AudioCacheService.this, fileName );

								if (fileName != null && fileName.length() > 0 && cacheRegistry != null)
								{
									// The source file's registry entry is dropped, because its map
									// now lives on under currentFileName.
									cacheRegistry.remove( fileName );
								}

								lastChangeTime = System.currentTimeMillis();

								broadcastLoaded( fileName );

							}

						}

					}
					else
					{

						if (fileName.equals( currentFileName ))
						{

							// switchToFile with merge set uses the map registered for this name
							// and merges the current map into it. If the registry still holds the
							// same map that switchToFile put there earlier, no merge happens and
							// only listeners are rewired.
							switchToFile( fileName, true );

							if (fileName.equals( pendingFileName ))
							{
								pendingFileName = "";
							}

							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded( fileName );

							// loadingFileName is not compared here, so a LOADED for the current
							// file is applied even when a different load is recorded; clearing it
							// lets the next load of this name start.
							loadingFileName = "";

						}

					}

				}

			}
			else if ("com.brisarix.AudioCacheLoader.broadcast.CANCELLED".equals( action ))
			{

				final String fileName = intent.getStringExtra( "com.brisarix.extra.FILENAME" );

				if (fileName != null && fileName.equals( loadingFileName ))
				{

					broadcastCancelled( fileName );

					loadingFileName = "";

				}

			}
			else if ("com.brisarix.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ))
			{

				final String fileName = intent.getStringExtra( "com.brisarix.extra.FILENAME" );

				// In merge mode a missing file is just flagged, so later mergeAndDelete calls skip
				// it, and no error is broadcast.
				if (intent.getBooleanExtra( "com.brisarix.extra.MERGE_AND_DELETE", false ))
				{
					markNotFound( AudioCacheService.this, fileName );
				}
				else if (fileName != null && fileName.equals( loadingFileName ))
				{

					broadcastError();

					loadingFileName = "";

				}

			}
			else if ("com.brisarix.AudioCacheLoader.broadcast.ERROR".equals( action ))
			{

				final String fileName = intent.getStringExtra( "com.brisarix.extra.FILENAME" );

				// Loader errors in merge mode are dropped without any broadcast.
				if (! intent.getBooleanExtra( "com.brisarix.extra.MERGE_AND_DELETE", false ))
				{

					if (fileName != null && fileName.equals( loadingFileName ))
					{

						broadcastError();

						loadingFileName = "";

					}

				}

			}

		}

	}

	/**
	 * Every downloader broadcast carries the cache file name its download was started for; an
	 * event is applied to the current map when that name equals currentFileName or the map already
	 * holds the key. A finished download tagged with another file is also handed to the updater so
	 * that file's stored cache records it.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{

		public void onReceive( final Context context, final Intent intent )
		{

			final String action = intent.getAction();

			final String cacheFileName = intent.getStringExtra( "com.brisarix.extra.AUDIO_CACHE_FILENAME" );

			final boolean sameFile = (cacheFileName != null && cacheFileName.equals( currentFileName ));

			if ("com.brisarix.FileDownloader.broadcast.DOWNLOADING".equals( action ))
			{

				final String fromUri = intent.getStringExtra( "com.brisarix.extra.FROM_URI" );

				// The key is queued here without incrementing activeTaskCount, so its completion
				// still decrements the counter; the clamp at zero keeps the count from going
				// negative.
				if (fromUri != null && fromUri.length() > 0 && (sameFile || cache.contains( fromUri )))
				{

					final String toPath = intent.getStringExtra( "com.brisarix.extra.TO_PATH" );

					cache.setStatus( fromUri, CacheItem.CacheState.DOWNLOADING );

					addQueuedItem( fromUri );

					broadcastDownloading( fromUri, toPath );

				}

			}

			if ("com.brisarix.FileDownloader.broadcast.DOWNLOADED".equals( action ))
			{

				final String fromUri = intent.getStringExtra( "com.brisarix.extra.FROM_URI" );

				if (fromUri != null && fromUri.length() > 0)
				{

					if (sameFile || cache.contains( fromUri ))
					{

						final String toPath = intent.getStringExtra( "com.brisarix.extra.TO_PATH" );

						// The item is marked downloaded before any autoplay is sent, so playback
						// triggered by the pending intent finds the entry already complete.
						cache.setDownloaded( fromUri, true );

						cache.setStatus( fromUri, CacheItem.CacheState.DOWNLOADED );

						if (intent.getBooleanExtra( "com.brisarix.extra.AUTOPLAY", false ))
						{

							final PendingIntent autoplay = intent.getParcelableExtra( "com.brisarix.extra.AUTOPLAY_INTENT" );

							if (autoplay != null)
							{
								try
								{
									// A PendingIntent that was already cancelled throws
									// CanceledException, which is ignored so that the bookkeeping
									// below still runs.
									autoplay.send();
								}
								catch (PendingIntent.CanceledException ignore)
								{
								}
							}

						}

						// Membership is read before removal, so the counter is decremented only
						// for keys this service was tracking.
						boolean queued = isQueued( fromUri );

						if (queuedItems != null)
						{
							queuedItems.remove( fromUri );
							if (queuedItems.isEmpty())
							{
								queuedItems = null;
							}
						}

						broadcastDownloaded( fromUri, toPath );

						if (queued)
						{

							// When the counter reaches zero, the map is saved if it changed, and
							// stopForeground(true) also removes the progress notification.
							--activeTaskCount;

							if (activeTaskCount <= 0)
							{

								activeTaskCount = 0;

								saveIfChanged();

								stopForeground( true );

							}

						}

					}

					// This runs independently of the branch above, so a key tagged with another
					// file but also held by the current map is updated in both places.
					if (! sameFile)
					{

						final String toPath = intent.getStringExtra( "com.brisarix.extra.TO_PATH" );

						// the download belongs to another cache file: let the updater record it there
						if (cacheFileName != null && !cacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty())
						{

							final Intent setDownloadedIntent = new Intent( "com.brisarix.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class );

							if (intent != null)
							{
								// putExtras copies every extra, including AUTOPLAY_INTENT; the
								// puts that follow overwrite AUTOPLAY and the other named keys.
								setDownloadedIntent.putExtras( intent.getExtras() );
							}

							// the autoplay intent was already sent above when the cache holds the item
							setDownloadedIntent.putExtra( "com.brisarix.extra.AUTOPLAY", intent.getBooleanExtra( "com.brisarix.extra.AUTOPLAY", false ) && ! cache.contains( fromUri ) );
							setDownloadedIntent.putExtra( "com.brisarix.extra.AUDIO_CACHE_FILENAME", cacheFileName );
							setDownloadedIntent.putExtra( "com.brisarix.extra.KEY", fromUri );
							setDownloadedIntent.putExtra( "com.brisarix.extra.PATH", toPath );

							// ContextCompat uses startForegroundService on API 26 and later and
							// startService before that; the platform then requires the started
							// service to call startForeground promptly.
							android.support.v4.content.ContextCompat.startForegroundService( AudioCacheService.this, setDownloadedIntent );

						}

					}

				}

			}
			else if ("com.brisarix.FileDownloader.broadcast.PROGRESS".equals( action ))
			{

				final String fromUri = intent.getStringExtra( "com.brisarix.extra.FROM_URI" );

				if (fromUri != null && fromUri.length() > 0 && (sameFile || cache.contains( fromUri )))
				{

					final long progressBytes = intent.getLongExtra( "com.brisarix.extra.PROGRESS_BYTES", 0 );

					final long totalBytes = intent.getLongExtra( "com.brisarix.extra.TOTAL_BYTES", 0 );

					final String toPath = intent.getStringExtra( "com.brisarix.extra.TO_PATH" );

					// The notification shows only the last path segment, split at '/' or else at
					// '\\'. For example, "/files/cache/a.mp3" becomes "a.mp3", and a missing
					// TO_PATH gives an empty text.
					String fileName = toPath != null ? toPath : "";

					if (fileName != null)
					{

						int pos = fileName.lastIndexOf( '/' );

						if (pos < 0)
						{
							pos = fileName.lastIndexOf( '\\' );
						}

						if (pos >= 0)
						{
							fileName = fileName.substring( pos + 1 );
						}

					}

					final Notification notification = getNotificationBuilder().setContentText( fileName ).setProgress( (int) totalBytes, (int) progressBytes, false ).build();

					// Using the same id that startForeground uses makes this update the foreground
					// notification instead of adding a second one.
					notificationManager.notify( R.id.audio_download_notification, notification );

				}

			}
			else if ("com.brisarix.FileDownloader.broadcast.CANCELLED".equals( action ))
			{

				final String fromUri = intent.getStringExtra( "com.brisarix.extra.FROM_URI" );

				if (fromUri != null && fromUri.length() > 0 && (sameFile || cache.contains( fromUri )))
				{

					// A cancelled item keeps its entry with status CANCELLED, and the queue slot
					// is released only if this service was tracking the key.
					cache.setStatus( fromUri, CacheItem.CacheState.CANCELLED );

					if (isQueued( fromUri ))
					{

						if (queuedItems != null)
						{
							queuedItems.remove( fromUri );
							if (queuedItems.isEmpty())
							{
								queuedItems = null;
							}
						}

						--activeTaskCount;

						if (activeTaskCount <= 0)
						{

							activeTaskCount = 0;

							saveIfChanged();

							stopForeground( true );

						}

					}

				}

			}
			else if ("com.brisarix.FileDownloader.broadcast.ERROR".equals( action ))
			{

				final String fromUri = intent.getStringExtra( "com.brisarix.extra.FROM_URI" );

				if (fromUri != null && fromUri.length() > 0 && (sameFile || cache.contains( fromUri )))
				{

					cache.setStatus( fromUri, CacheItem.CacheState.ERROR );

					final String errorMessage = intent.getStringExtra( "com.brisarix.extra.ERROR_MESSAGE" );

					// A message from the downloader goes out as the FILE extra of an AudioCache
					// ERROR broadcast; without one, broadcastError sends the same action with an
					// empty FILE.
					if (errorMessage != null && errorMessage.length() > 0)
					{

						Intent broadcastIntent;

						broadcastIntent = new Intent();
						broadcastIntent.setAction( "com.brisarix.AudioCache.broadcast.ERROR" );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						broadcastIntent.putExtra( "com.brisarix.extra.FILE", errorMessage );

						localBroadcaster.sendBroadcast( broadcastIntent );

					}
					else
					{
						broadcastError();
					}

					if (isQueued( fromUri ))
					{

						if (queuedItems != null)
						{
							queuedItems.remove( fromUri );
							if (queuedItems.isEmpty())
							{
								queuedItems = null;
							}
						}

						--activeTaskCount;

						if (activeTaskCount <= 0)
						{

							activeTaskCount = 0;

							saveIfChanged();

							stopForeground( true );

						}

					}

				}

			}

		}

	}

	/**
	 * Handles outcomes of SET_DOWNLOADED requests sent for other cache files, keyed by KEY. SAVED
	 * fires any autoplay intent and broadcasts DOWNLOADED whether or not the key is queued. All
	 * three outcomes release the queue slot and counter for a queued key.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{

		public void onReceive( final Context context, final Intent intent )
		{

			final String action = intent.getAction();

			if ("com.brisarix.AudioCacheUpdater.broadcast.SAVED".equals( action ))
			{

				final String key = intent.getStringExtra( "com.brisarix.extra.KEY" );

				if (key != null && key.length() > 0)
				{

					final String path = intent.getStringExtra( "com.brisarix.extra.PATH" );

					if (intent.getBooleanExtra( "com.brisarix.extra.AUTOPLAY", false ))
					{

						final PendingIntent autoplay = intent.getParcelableExtra( "com.brisarix.extra.AUTOPLAY_INTENT" );

						if (autoplay != null)
						{
							try
							{
								autoplay.send();
							}
							catch (PendingIntent.CanceledException ignore)
							{
							}
						}

					}

					if (isQueued( key ))
					{

						if (queuedItems != null)
						{
							queuedItems.remove( key );
							if (queuedItems.isEmpty())
							{
								queuedItems = null;
							}
						}

						broadcastDownloaded( key, path );

						--activeTaskCount;

						if (activeTaskCount <= 0)
						{

							activeTaskCount = 0;

							saveIfChanged();

							stopForeground( true );

						}

					}
					else
					{

						broadcastDownloaded( key, path );

					}

				}

			}
			else if ("com.brisarix.AudioCacheUpdater.broadcast.CANCELLED".equals( action ))
			{

				final String key = intent.getStringExtra( "com.brisarix.extra.KEY" );

				if (key != null && key.length() > 0)
				{

					if (isQueued( key ))
					{

						if (queuedItems != null)
						{
							queuedItems.remove( key );
							if (queuedItems.isEmpty())
							{
								queuedItems = null;
							}
						}

						--activeTaskCount;

						if (activeTaskCount <= 0)
						{

							activeTaskCount = 0;

							saveIfChanged();

							stopForeground( true );

						}

					}

				}

			}
			else if ("com.brisarix.AudioCacheUpdater.broadcast.ERROR".equals( action ))
			{

				final String key = intent.getStringExtra( "com.brisarix.extra.KEY" );

				if (key != null && key.length() > 0)
				{

					if (isQueued( key ))
					{

						if (queuedItems != null)
						{
							queuedItems.remove( key );
							if (queuedItems.isEmpty())
							{
								queuedItems = null;
							}
						}

						--activeTaskCount;

						if (activeTaskCount <= 0)
						{

							activeTaskCount = 0;

							saveIfChanged();

							stopForeground( true );

						}

					}

				}

			}

		}

	}

	/**
	 * Saves the map under currentFileName only when it changed since the last successful save;
	 * startSaving ignores an empty name.
	 */
	private void saveIfChanged()
	{

		if (hasChanged())
		{
			startSaving( currentFileName, cache );
		}

	}

	/**
	 * Static and given a context so it can be called from any callback; the flag is written
	 * asynchronously with apply under the "notfound_" + file name key, which isFileDeleted reads.
	 */
	private static void markNotFound( final Context context, final String fileName )
	{

		if (fileName == null || fileName.length() <= 0)
		{
			return;
		}

		final SharedPreferences preferences = context.getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE );

		if (preferences != null)
		{

			final SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putBoolean( "notfound_" + fileName, true );
				editor.apply();
			}

		}

	}

	/**
	 * The map is registered under the name before the saver starts, so getCache(fileName) returns
	 * it. savingFileName is set before starting, so a second request for the same name is dropped
	 * until the saver receiver clears it.
	 */
	private void startSaving( final String fileName, final AudioCacheMap cache )
	{

		if (fileName != null && fileName.length() > 0 && cache != null)
		{

			if (!fileName.equals( savingFileName ))
			{

				final Intent saveIntent = new Intent( this, AudioCacheSaver.class );
				registerCache( fileName, cache );
				saveIntent.putExtra( "com.brisarix.extra.FILENAME", fileName );
				savingFileName = fileName;
				android.support.v4.content.ContextCompat.startForegroundService( this, saveIntent );

			}

		}

	}

	/**
	 * Makes fileName current. A registered map is reused with listeners rewired, and, when merge
	 * is set, the current map is merged into it. Without one, a new empty map is registered and a
	 * load is started; its LOADED broadcast later calls back here with merge set. currentFileName
	 * changes in both cases.
	 */
	private void switchToFile( final String fileName, boolean merge )
	{

		AudioCacheMap fileCache = getCache( fileName );

		if (fileCache == null)
		{

			cache = new AudioCacheMap( deleteListener );
			cache.statusListener = cacheListener;
			registerCache( fileName, cache );
			startLoading( fileName );

		}
		else
		{

			fileCache.deleteListener = deleteListener;
			fileCache.statusListener = cacheListener;

			if (merge && cache != null && fileCache != cache)
			{
				fileCache.mergeFrom( cache );
			}

			cache = fileCache;

		}

		currentFileName = fileName;

	}

	/**
	 * Strictly greater: a change in the same millisecond as the save counts as saved. For example,
	 * change 4000 and save 4000 gives false.
	 */
	private boolean hasChanged()
	{
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Receivers are unregistered first, and savingFileName is reset before saveIfChanged, so the
	 * final save is not skipped as already in flight; its outcome broadcast is no longer received.
	 * Listeners are then detached so the map holds no callbacks into this service.
	 */
	@Override
	public void onDestroy()
	{

		if (downloaderReceiver != null)
		{
			localBroadcaster.unregisterReceiver( downloaderReceiver );
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			localBroadcaster.unregisterReceiver( saverReceiver );
			saverReceiver = null;
			savingFileName = "";
		}

		if (loaderReceiver != null)
		{
			localBroadcaster.unregisterReceiver( loaderReceiver );
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null)
		{
			localBroadcaster.unregisterReceiver( updaterReceiver );
			updaterReceiver = null;
		}

		saveIfChanged();

		if (cache != null)
		{
			cache.statusListener = null;
			cache.deleteListener = null;
		}

		cache = null;

		super.onDestroy();

	}

	/**
	 * Dispatches on the intent action. START and SET_ITEM only make sure the service is running,
	 * SAVE_CACHE and LOAD_CACHE fall back to currentFileName when no FILENAME extra is given, and
	 * DOWNLOAD and DELETE act on the FROM_URI key.
	 */
	@Override
	public int onStartCommand( final Intent intent, int flags, int startId )
	{

		final String action = intent.getAction();

		if (action.equals( "com.brisarix.AudioCache.action.START" ))
		{

			// do nothing

		}
		else if (action.equals( "com.brisarix.AudioCache.action.SAVE_CACHE" ))
		{

			String fileName = intent.getStringExtra( "com.brisarix.extra.FILENAME" );

			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				fileName = currentFileName;
			}

			// ONLY_IF_CHANGED turns this into a conditional save. For example, with the flag set
			// and lastChangeTime 3000 not above lastSaveTime 3500, nothing is saved.
			if (! intent.getBooleanExtra( "com.brisarix.extra.ONLY_IF_CHANGED", false ) || hasChanged())
			{
				saveCache( fileName );
			}

		}
		else if (action.equals( "com.brisarix.AudioCache.action.LOAD_CACHE" ))
		{

			String fileName = intent.getStringExtra( "com.brisarix.extra.FILENAME" );

			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				fileName = currentFileName;
			}

			startLoading( fileName );

		}
		else if (action.equals( "com.brisarix.AudioCache.action.SET_ITEM" ))
		{

		}
		else if (action.equals( "com.brisarix.AudioCache.action.DOWNLOAD" ))
		{

			enqueueDownload( intent.getStringExtra( "com.brisarix.extra.FROM_URI" ), intent.getBooleanExtra( "com.brisarix.extra.OVERWRITE", false ), intent.getBooleanExtra( "com.brisarix.extra.AUTOPLAY", false ), intent.getParcelableExtra( "com.brisarix.extra.AUTOPLAY_INTENT" ) );

		}
		else if (action.equals( "com.brisarix.AudioCache.action.DELETE" ))
		{

			deleteItem( intent.getStringExtra( "com.brisarix.extra.FROM_URI" ) );

		}

		// START_NOT_STICKY means the platform does not recreate the service after its process is
		// killed until it is started again explicitly.
		return START_NOT_STICKY;

	}

	private void saveCache( final String filename )
	{
		startSaving( filename, cache );
	}

	/**
	 * Returns true when the key is already queued, already on disk, or a download was started;
	 * returns false for an empty key, no map, or an unavailable cache. The overwrite flag only
	 * decides whether the on-disk check runs.
	 */
	public final boolean enqueueDownload( final String fromUri, boolean overwrite, boolean autoplay, final PendingIntent autoplayIntent )
	{

		if (isQueued( fromUri ))
		{

			// already queued. Don't enqueue again.

			return true;

		}

		if (cache != null && fromUri != null && fromUri.length() > 0)
		{

			// A file recorded as downloaded counts only if it still exists; otherwise the key is
			// downloaded again to a newly created path.
			if (! overwrite && cache.isDownloaded( fromUri ))
			{

				final String path = cache.getPath( fromUri );

				File file = new File( path );

				if (file.exists())
				{

					cache.setStatus( fromUri, CacheItem.CacheState.READY );

					final Intent alreadyCachedIntent = new Intent();
					alreadyCachedIntent.setAction( "com.brisarix.AudioCache.broadcast.ALREADY_IN_CACHE" );
					alreadyCachedIntent.addCategory( Intent.CATEGORY_DEFAULT );
					alreadyCachedIntent.putExtra( "com.brisarix.extra.FROM_URI", fromUri );
					alreadyCachedIntent.putExtra( "com.brisarix.extra.TO_PATH", path );
					localBroadcaster.sendBroadcast( alreadyCachedIntent );

					return true;

				}

			}

			// Availability is checked after the on-disk shortcut, so existing files are still
			// reported while the cache is unavailable.
			if (! (CachePreferences.isCacheAvailable()))
			{
				return false;
			}

			cache.setStatus( fromUri, CacheItem.CacheState.QUEUED );

			final File cacheDir = new File( cache.getDirectory() );

			cacheDir.mkdirs();

			// The path is stored before the downloader starts, so getFilePath returns the
			// destination while the download runs.
			String outPath = cache.createPath( fromUri );

			cache.setPath( fromUri, outPath );

			Intent downloadIntent = new Intent( this, FileDownloader.class );
			downloadIntent.putExtra( "com.brisarix.extra.FROM_URI", fromUri );
			downloadIntent.putExtra( "com.brisarix.extra.TO_PATH", cache.getPath( fromUri ) );
			downloadIntent.putExtra( "com.brisarix.extra.ACCEPT_HEADER", "audio/*" );
			downloadIntent.putExtra( "com.brisarix.extra.AUTOPLAY", autoplay );
			// Tagging the download with the current file lets the downloader receiver route the
			// result, even if another file has been selected by the time it finishes.
			downloadIntent.putExtra( "com.brisarix.extra.AUDIO_CACHE_FILENAME", currentFileName );
			downloadIntent.putExtra( "com.brisarix.extra.TIMESTAMP", System.currentTimeMillis() );

			if (autoplayIntent != null)
			{
				downloadIntent.putExtra( "com.brisarix.extra.AUTOPLAY_INTENT", autoplayIntent );
			}

			// The downloader is always told not to overwrite, whatever the overwrite argument was.
			downloadIntent.putExtra( "com.brisarix.extra.OVERWRITE", false );

			ArrayList< String > unacceptableMediaTypes = new ArrayList< String >();
			unacceptableMediaTypes.add( "text/html" );

			downloadIntent.putStringArrayListExtra( "com.brisarix.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMediaTypes );

			final Notification notification = getNotificationBuilder().setContentText( "" ).build();

			// The counter is incremented before startForeground and the downloader start, and the
			// key is queued afterwards, so the terminal broadcast that decrements the counter
			// finds both in place.
			activeTaskCount++;

			startForeground( R.id.audio_download_notification, notification );

			startService( downloadIntent );

			addQueuedItem( fromUri );

			return true;

		}

		return false;

	}

	/**
	 * The set is created on demand because the terminal handlers null it when it empties; adding
	 * an existing key changes nothing.
	 */
	private void addQueuedItem( final String fromUri )
	{
		if (queuedItems == null)
		{
			queuedItems = new android.support.v4.util.ArraySet< String >();
		}
		queuedItems.add( fromUri );
	}

	final boolean isQueued( final String fromUri )
	{
		return (queuedItems != null && fromUri != null && queuedItems.contains( fromUri ));
	}

	/**
	 * Built once and reused; callers change its content text and progress on each use, and the
	 * channel id must match the one created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{

		if (notificationBuilder == null)
		{

			notificationBuilder = new NotificationCompat.Builder( getApplicationContext(), "audio_cache" ).setContentTitle( getString( R.string.status_downloading ) ).setCategory( Notification.CATEGORY_SERVICE ).setSmallIcon( android.R.drawable.stat_sys_download ).setTicker( "" ).setOnlyAlertOnce( true ).setOngoing( true ).setShowWhen( false );

		}

		return notificationBuilder;

	}

	public final void setProgress( final String key, final int progress )
	{

		if (cache != null)
		{
			cache.setProgress( key, progress );
		}

	}

	public final void setItemStatus( final String key, final CacheItem.CacheState status )
	{

		if (cache != null)
		{
			cache.setStatus( key, status );
		}

	}

	/**
	 * Field initializers run in textual order, so this is still null when the map at the cache
	 * field is constructed; onCreate attaches it afterwards. Each change marks the map as changed,
	 * broadcasts STATUS_CHANGE and forwards to statusListener.
	 */
	private CacheDialog.StatusListener cacheListener = new CacheDialog.StatusListener()
	{

		public final void onStatusChanged( final String path, final CacheItem.CacheState status )
		{
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChanged( path, status );
			if (statusListener != null)
			{
				statusListener.onStatusChanged(path, status);
			}
		}

	};

	/**
	 * Returns false for no map, an empty key, an unavailable cache, or an item not marked
	 * downloaded. An existing file is deleted asynchronously and the item is reset in the
	 * callback, while a missing file is reset at once; true is returned in both cases, even when
	 * the stored path is empty.
	 */
	public final boolean deleteItem( final String key )
	{

		if (cache == null || key == null || key.length() <= 0 || !CachePreferences.isCacheAvailable())
		{
			return false;
		}

		if (cache.isDownloaded( key ))
		{

			final String path = cache.getPath( key );

			if (path != null && path.length() > 0)
			{

				if (new File( path ).exists())
				{

					new FileDeleteTask( new FileDeleteTask.DeleteCallback()
					{

						public final void onComplete( final boolean deleted )
						{

							if (deleted)
							{
								cache.setDownloaded( key, false );
								cache.setStatus( key, CacheItem.CacheState.READY );
								broadcastDeleted( key, path );
							}
							else
							{
								broadcastFileError( key, getString( R.string.unable_to_delete_file, path ) );
							}

						}

					} ).execute( path );

					return true;

				}
				else
				{

					cache.setDownloaded( key, false );
					cache.setStatus( key, CacheItem.CacheState.READY );

				}

			}

			return true;

		}

		return false;

	}

	/**
	 * A name equal to the current one does nothing. With no current file, the map gathered so far
	 * is merged into the selected file's map. Otherwise the current map is registered and saved
	 * under its own name first, then the switch happens without a merge. An empty name is ignored.
	 */
	public final void selectFile( final String fileName )
	{

		if (fileName.length() > 0)
		{
			if (cache != null)
			{
				if (fileName.equals( currentFileName ))
				{
					return;
				}
				if (currentFileName == null || currentFileName.length() <= 0)
				{
					switchToFile( fileName, true );
					return;
				}
				registerCache( currentFileName, cache );
				saveCache( currentFileName );
			}
			switchToFile( fileName, false );
		}

	}

	/**
	 * Runs a background load in merge mode; the result arrives in the loader receiver.
	 * loadingFileName is not set, so ordinary loads are not blocked. Files flagged not found and
	 * the current file are skipped.
	 */
	public final void mergeAndDelete( final String fileName )
	{

		if (fileName.length() > 0 && (! isFileDeleted( fileName )) && (! fileName.equals( currentFileName )))
		{
			final Intent loadIntent = new Intent( this, AudioCacheLoader.class );
			loadIntent.putExtra( "com.brisarix.extra.FILENAME", fileName );
			loadIntent.putExtra( "com.brisarix.extra.MERGE_AND_DELETE", true );
			startService( loadIntent );
		}

	}

	/**
	 * True once markNotFound has flagged the name, either after a merge or because the loader
	 * reported the file missing.
	 */
	private boolean isFileDeleted( final String fileName )
	{

		if (fileName.length() > 0)
		{

			final SharedPreferences preferences = getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE );

			if (preferences != null)
			{

				return preferences.getBoolean( "notfound_" + fileName, false );

			}

		}

		return false;

	}

	/**
	 * The status goes out by its enum name in STATUS and the key in FILE.
	 */
	final void broadcastStatusChanged( final String key, final CacheItem.CacheState status )
	{

		Intent broadcastIntent;

		broadcastIntent = new Intent();
		broadcastIntent.setAction( "com.brisarix.AudioCache.broadcast.STATUS_CHANGE" );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( "com.brisarix.extra.STATUS", status.name() );
		broadcastIntent.putExtra( "com.brisarix.extra.FILE", key );

		localBroadcaster.sendBroadcast( broadcastIntent );

	}

	/**
	 * Plain download with no overwrite and no autoplay.
	 */
	public final boolean download( final String key )
	{
		return enqueueDownload( key, false, false, null );
	}

	/**
	 * The name is recorded before the loader starts, so a second call for the same name is dropped
	 * until a loader outcome clears it; a matching pending name is cleared because its load is now
	 * under way.
	 */
	final void startLoading( final String fileName )
	{

		if (fileName != null && fileName.length() > 0)
		{

			if (!fileName.equals( loadingFileName ))
			{

				final Intent loadIntent = new Intent( this, AudioCacheLoader.class );
				loadIntent.putExtra( "com.brisarix.extra.FILENAME", fileName );
				loadingFileName = fileName;
				startService( loadIntent );

				if (fileName.equals( pendingFileName ))
				{
					pendingFileName = "";
				}

			}

		}

	}

	final void broadcastSaved( final String fileName )
	{

		Intent broadcastIntent;

		broadcastIntent = new Intent();
		broadcastIntent.setAction( "com.brisarix.AudioCache.broadcast.SAVED" );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( "com.brisarix.extra.FILENAME", fileName );

		localBroadcaster.sendBroadcast( broadcastIntent );

	}

	final void broadcastLoaded( final String fileName )
	{

		Intent broadcastIntent;

		broadcastIntent = new Intent();
		broadcastIntent.setAction( "com.brisarix.AudioCache.broadcast.LOADED" );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( "com.brisarix.extra.FILENAME", fileName );

		localBroadcaster.sendBroadcast( broadcastIntent );

	}

	final void broadcastCancelled( final String fileName )
	{

		Intent broadcastIntent;

		broadcastIntent = new Intent();
		broadcastIntent.setAction( "com.brisarix.AudioCache.broadcast.CANCELLED" );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( "com.brisarix.extra.FILENAME", fileName );

		localBroadcaster.sendBroadcast( broadcastIntent );

	}

	/**
	 * Unlike broadcastError, this sends both the key in FILE and a readable message in
	 * ERROR_MESSAGE.
	 */
	final void broadcastFileError( final String fileName, final String errorMessage )
	{

		Intent broadcastIntent;

		broadcastIntent = new Intent();
		broadcastIntent.setAction( "com.brisarix.AudioCache.broadcast.ERROR" );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( "com.brisarix.extra.ERROR_MESSAGE", errorMessage );
		broadcastIntent.putExtra( "com.brisarix.extra.FILE", fileName );

		localBroadcaster.sendBroadcast( broadcastIntent );

	}

	/**
	 * Carries an empty FILE, so receivers cannot tell which item failed.
	 */
	final void broadcastError()
	{

		Intent broadcastIntent;

		broadcastIntent = new Intent();
		broadcastIntent.setAction( "com.brisarix.AudioCache.broadcast.ERROR" );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( "com.brisarix.extra.FILE", "" );

		localBroadcaster.sendBroadcast( broadcastIntent );

	}

	final void broadcastDownloading( final String fromUri, final String toPath )
	{

		Intent broadcastIntent;

		broadcastIntent = new Intent();
		broadcastIntent.setAction( "com.brisarix.AudioCache.broadcast.DOWNLOADING" );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( "com.brisarix.extra.FROM_URI", fromUri );
		broadcastIntent.putExtra( "com.brisarix.extra.TO_PATH", toPath );

		localBroadcaster.sendBroadcast( broadcastIntent );

	}

	final void broadcastDownloaded( final String fromUri, final String toPath )
	{

		Intent broadcastIntent;

		broadcastIntent = new Intent();
		broadcastIntent.setAction( "com.brisarix.AudioCache.broadcast.DOWNLOADED" );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( "com.brisarix.extra.FROM_URI", fromUri );
		broadcastIntent.putExtra( "com.brisarix.extra.TO_PATH", toPath );

		localBroadcaster.sendBroadcast( broadcastIntent );

	}

	final void broadcastDeleted( final String fromUri, final String toPath )
	{

		Intent broadcastIntent;

		broadcastIntent = new Intent();
		broadcastIntent.setAction( "com.brisarix.AudioCache.broadcast.DELETED" );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( "com.brisarix.extra.FROM_URI", fromUri );
		broadcastIntent.putExtra( "com.brisarix.extra.TO_PATH", toPath );

		localBroadcaster.sendBroadcast( broadcastIntent );

	}

	/**
	 * Asks the downloader to cancel only while the item is QUEUED or DOWNLOADING. No local state
	 * changes here; the queue and counter are released by the downloader receiver when a CANCELLED
	 * or ERROR broadcast arrives.
	 */
	public final void cancelDownload( final String key )
	{

		if (cache != null)
		{

			if (key != null && key.length() > 0)
			{

				CacheItem.CacheState status = cache.getStatus( key );

				if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
				{

					Intent cancelIntent = new Intent( "com.brisarix.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class );
					cancelIntent.putExtra( "com.brisarix.extra.FROM_URI", key );
					cancelIntent.putExtra( "com.brisarix.extra.TIMESTAMP", System.currentTimeMillis() );
					cancelIntent.putExtra( "com.brisarix.extra.AUDIO_CACHE_FILENAME", currentFileName );

					startService( cancelIntent );

				}

			}

		}

	}

	public final void setDownloaded( final String key, boolean downloaded )
	{

		if (cache != null)
		{
			cache.setDownloaded( key, downloaded );
		}

	}

	/**
	 * Returns CacheItem.empty() rather than null when no map is held.
	 */
	public final CacheItem getItem( final String key )
	{
		return (cache != null ? cache.getItem( key ) : CacheItem.empty());
	}

	public final boolean containsItem( final String key )
	{
		return (cache != null && cache.contains( key ));
	}

	public final boolean hasCachedFile( final String key )
	{
		return (cache != null && cache.isDownloaded( key ));
	}

	/**
	 * Returns an empty string when no map is held; otherwise the map decides the value for unknown
	 * keys.
	 */
	public final String getFilePath( final String key )
	{
		return (cache != null ? cache.getPath( key ) : "");
	}

}
