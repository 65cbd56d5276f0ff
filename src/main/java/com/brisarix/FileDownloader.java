/*
 * Downloads one URL per request to a local path on the IntentService worker thread, and reports
 * each stage as a local broadcast. Requests run one at a time in onHandleIntent, which calls
 * downloadFile and then sends DOWNLOADED or CANCELLED. Cancel requests are handled in
 * onStartCommand on the main thread while a download may still be running. They are matched
 * against the volatile fromUri and timestamp of the current request, then set the shared cancelled
 * flags that the worker and the progress reporter check.
 */
package com.brisarix;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/** Optional extra to set the timestamp of the request. */
	public static final String EXTRA_TIMESTAMP = "com.brisarix.extra.TIMESTAMP";

	/** URI and extra used to identify the file to download. */
	public static final String EXTRA_FROM_URI = "com.brisarix.extra.FROM_URI";

	/** Optional extra to provide what Accept header value to send with the download request. */
	public static final String EXTRA_ACCEPT_HEADER = "com.brisarix.extra.ACCEPT_HEADER";

	/** Optional extra to specify the mime types that make the download fail when received. */
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.brisarix.extra.UNACCEPTABLE_MIME_TYPES";

	/** Optional extra to tell the downloader whether to overwrite an existing file (defaults to true). */
	public static final String EXTRA_OVERWRITE = "com.brisarix.extra.OVERWRITE";

	/** Destination file used to save the file to. */
	public static final String EXTRA_TO_PATH = "com.brisarix.extra.TO_PATH";

	/**
	 * Sent through startService and acted on in onStartCommand, so it can reach a download already
	 * running on the worker thread.
	 */
	public static final String ACTION_CANCEL = "com.brisarix.FileDownloader.action.CANCEL";

	/**
	 * Each broadcast copies the extras of the intent that caused it, then adds EXTRA_FROM_URI and
	 * any result extras.
	 */
	public static final String BROADCAST_ERROR = "com.brisarix.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_CANCELLED = "com.brisarix.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_PROGRESS = "com.brisarix.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_DOWNLOADING = "com.brisarix.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.brisarix.FileDownloader.broadcast.DOWNLOADED";

	public static final String EXTRA_ERROR_MESSAGE = "com.brisarix.extra.ERROR_MESSAGE";

	public static final String EXTRA_PROGRESS_BYTES = "com.brisarix.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.brisarix.extra.TOTAL_BYTES";

	/**
	 * Written by the worker thread and read by onStartCommand on the main thread, hence volatile;
	 * these identify the download that a cancel request is matched against.
	 */
	private volatile String fromUri;
    private volatile boolean cancelled;
	private volatile long timestamp;

	/**
	 * Replaced for each download that reaches the network and kept afterwards; onStartCommand and
	 * onDestroy set its cancelled flag.
	 */
	DownloadProgressReporter progressReporter;

	/**
	 * Set in onCreate, which runs before any intent is handled; every send method depends on it.
	 */
	LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return; // handled in onStartCommand
		}
		// Reset for each request, so a cancel aimed at an earlier download does not abort this
		// one.
		cancelled = false;
		this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(FileDownloader.EXTRA_ACCEPT_HEADER);
		Collection<String> unacceptableMimeTypes = intent.getStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES);
		boolean overwrite = intent.getBooleanExtra(FileDownloader.EXTRA_OVERWRITE, true);

		// Both extras are required; without either, an error broadcast is sent and nothing is
		// downloaded.
		if (fromUri == null || toPath == null) {
			sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
		}

		File localFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // A cancel arriving mid-transfer only sets the flag, so it is checked after downloadFile
        // returns and takes priority over DOWNLOADED.
        if (cancelled) {
            sendCancelled(fromUri, intent);
            return;
        }

        // A null result means downloadFile has already sent an error broadcast.
        if (localFile != null) {
			sendDownloaded(fromUri, localFile.getAbsolutePath(), intent);
        }
    }

	/**
	 * Returns the local file on success or when an existing file is kept, and null after an
	 * IOException. An IllegalArgumentException from the file-name step is not caught here.
	 */
	private File downloadFile(String uriString, String pathString, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originatingIntent) {
		if (uriString == null || pathString == null) {
			return null;
		}

		File localFile = new File(pathString);

		// With a directory path, the name is guessed from the URI, usually its last path segment,
		// and placed inside that directory.
		if (localFile.isDirectory()) {
			// We need to determine a file name from the supplied path name
			String downloadedFileName = URLUtil.guessFileName(uriString, null, null);

			if (downloadedFileName == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}

			// Convert the directory path to a file path
			localFile = new File(localFile, downloadedFileName);
		}

		// If we're not overwriting an existing file and it exists, don't bother downloading...we already have it
		if (!overwrite && localFile.exists()) {
			// No DOWNLOADING or progress broadcasts are sent in this case, but onHandleIntent
			// still reports the file as DOWNLOADED.
			return localFile;
		}

		// Hold a Wifi lock while downloading
		WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

		try {
			if (wifiLock != null) {
				// Not reference-counted, so one release frees it. An acquire failure is only
				// logged, and the download goes on without the lock.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			String localFilePath = localFile.getAbsolutePath();

			// Tell anyone who cares that download is starting
			{
				// Announces the start with the resolved path, so listeners learn the final file
				// name when the request gave a directory.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_DOWNLOADING);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				if (originatingIntent != null) {
					// Include all the data what was passed in
					broadcastIntent.putExtras(originatingIntent.getExtras());
				}
				broadcastIntent.putExtra(EXTRA_FROM_URI, uriString);
				broadcastIntent.putExtra(EXTRA_TO_PATH, localFilePath);
				FileDownloader.this.broadcastManager.sendBroadcast(broadcastIntent);
			}

			// The reporter gets its own copy of the request intent to use for its progress
			// broadcasts.
			progressReporter = new DownloadProgressReporter(uriString, new Intent(originatingIntent));
			if (uriString == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			HttpURLConnection connection = ConnectionHelper.openConnection(uriString, acceptHeader, null, 30000, 60000);
			if (connection != null) {
				// A listed content type becomes a FileNotFoundException, so it takes the same
				// error-broadcast path as network and file failures.
				if (unacceptableMimeTypes != null && ConnectionHelper.isContentTypeIn(connection, unacceptableMimeTypes)) {
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				ConnectionHelper.downloadToFile(connection, localFile, progressReporter);
			}

		} catch (IOException e) {
			e.printStackTrace();
			sendError(uriString, e.getMessage(), originatingIntent);
			return null;
		} finally {
			// Runs on every exit, including the early return in the catch block.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}

		return localFile;
	}

	private void sendCancelled(String fromUri, Intent originatingIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originatingIntent != null) {
			// Include all the data what was passed in
			broadcastIntent.putExtras(originatingIntent.getExtras());
		}
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void sendError(String fromUri, String error, Intent originatingIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originatingIntent != null) {
			// Include all the data what was passed in
			broadcastIntent.putExtras(originatingIntent.getExtras());
		}
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Callback passed to ConnectionHelper. It records the total size, chooses the buffer size and
	 * turns each progress call into a PROGRESS broadcast.
	 */
	private final class DownloadProgressReporter implements ConnectionHelper.DownloadListener {

		private String url;
		private Intent intent;
		private long totalBytes;
		boolean cancelled;


		DownloadProgressReporter(String url, Intent intent) {
			this.url = url;
			this.intent = intent;
		}

		@Override
		public final int getBufferSize() {
			// Five percent of the total, but never below 2,097,152 bytes. For example, 100,000,000
			// total bytes gives 5,000,000, while 10,000,000 gives 500,000 and so the floor
			// applies. While totalBytes is still 0, the floor applies.
			return Math.max((int)(totalBytes * .05), 1024 * 2048);
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// Once cancelled, progress broadcasts stop, and the true return value reports the
			// cancel to the caller.
			if (!cancelled) {
				sendProgress(url, progressBytes, totalBytes, intent);
			}
			return cancelled;
		}
	}

	private void sendProgress(String fromUri, long progress, long total, Intent originatingIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PROGRESS);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originatingIntent != null) {
			// Include all the data what was passed in
			broadcastIntent.putExtras(originatingIntent.getExtras());
		}
		// Put after the copied extras so these values replace any entries with the same keys from
		// the request.
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progress);
		broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, total);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void sendDownloaded(String uriString, String localFilePath, Intent originatingIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_DOWNLOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originatingIntent != null) {
			// Include all the data what was passed in
			broadcastIntent.putExtras(originatingIntent.getExtras());
		}
		broadcastIntent.putExtra(EXTRA_FROM_URI, uriString);
		broadcastIntent.putExtra(EXTRA_TO_PATH, localFilePath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if (action != null) {
				if (action.equals(ACTION_CANCEL)) {
					String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
					long cancelTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
					// A cancel request older than the current download does not apply to it
					boolean timestampValid = !(cancelTime != 0 && this.timestamp != 0 && cancelTime < this.timestamp);

					// A cancel without a URI stops whatever is running. A non-null URI must be
					// non-empty and equal the current fromUri.
					if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(this.fromUri) && timestampValid)) {
						cancelled = true;
						if (progressReporter != null) {
							progressReporter.cancelled = true;
						}

						// Carries the cancel intent's extras, with the URI of the current
						// download.
						sendCancelled(fromUri, intent);
					}
				}
			}
		}

		// The base call also queues the cancel intent for the worker, and onHandleIntent returns
		// early for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Flags any running download so that it ends as cancelled when the service is torn down.
		cancelled = true;
		if (progressReporter != null) {
			progressReporter.cancelled = true;
		}
		super.onDestroy();
	}

}
