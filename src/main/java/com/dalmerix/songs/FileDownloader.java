/*
 * Runs queued file downloads one at a time on the IntentService worker thread and reports each
 * stage through local broadcasts that carry the request's extras plus the source URI and target
 * path. onHandleIntent reads a request's extras and calls downloadFile, which holds a Wi-Fi lock,
 * broadcasts DOWNLOADING and hands a DownloadProgressListener to FileFetcher.download.
 * onStartCommand runs on the main thread and applies cancel requests at once by setting the shared
 * volatile fields, which the worker checks through the listener's return value and after
 * downloadFile returns. DOWNLOADED is sent only when the run was not cancelled.
 */
package com.dalmerix.songs;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * URI of the request being handled, set on the worker thread; a matched cancel on the main
	 * thread sets it to null, which tells onHandleIntent that CANCELLED was already broadcast.
	 */
	private volatile String fromUri;
	/**
	 * Timestamp of the running request, 0 when the request had none; onStartCommand compares
	 * cancel timestamps against it.
	 */
	private volatile long timestamp;
	/**
	 * Set by a cancel or by onDestroy and reset at the start of each request, so it covers one
	 * download only.
	 */
	private volatile boolean cancelled;
	LocalBroadcastManager broadcast_manager;
	/**
	 * Replaced by every download that reaches FileFetcher, so a cancel flags the listener of the
	 * most recent one.
	 */
	DownloadProgressListener progress_listener;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the target file on success or when it already exists and overwrite is off; returns
	 * null for null arguments or after broadcasting ERROR for an IOException; throws
	 * IllegalArgumentException if no file name can be guessed.
	 */
	private File downloadFile(String from_uri, String to_path, String accept_header, Collection<String> unsupported_mime_types, boolean overwrite, Intent intent) {
		if (from_uri == null || to_path == null)
			return null;

		File to_file_object = new File(to_path);
		// A directory target gets a file name guessed from the URI, so the file is written inside
		// that directory.
		if (to_file_object.isDirectory()) {
			String filename = URLUtil.guessFileName(from_uri, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}

			to_file_object = new File(to_file_object, filename);
		}

		// An existing file is returned with no DOWNLOADING broadcast, yet onHandleIntent still
		// reports it as DOWNLOADED.
		if (!overwrite && to_file_object.exists()) {
			// We weren't instructed to overwrite, so we just return the existing file.
			return to_file_object;
		}

		WifiManager manager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		WifiManager.WifiLock wifi_lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			if (wifi_lock != null) {
				// Not reference counted, so the single release in finally frees the lock however
				// often it was acquired; if acquire is unsupported the download goes on without
				// the lock.
				wifi_lock.setReferenceCounted(false);
				try {
					wifi_lock.acquire();
				} catch (UnsupportedOperationException exception) {
					exception.printStackTrace();
				}
			}

			String target_path = to_file_object.getAbsolutePath();

			Intent broadcast_intent = new Intent();
			broadcast_intent.setAction(FileDownloader.BROADCAST_DOWNLOADING);
			broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The request's extras go in first, so the keys put after them replace any of the same
			// name.
			if (intent != null)
				broadcast_intent.putExtras(intent.getExtras());
			broadcast_intent.putExtra(FileDownloader.EXTRA_FROM_URI, from_uri);
			broadcast_intent.putExtra(FileDownloader.EXTRA_TO_PATH, target_path);
			broadcast_manager.sendBroadcast(broadcast_intent);

			// Built with a copy of the request intent so progress broadcasts carry the same extras
			// as the others.
			progress_listener = new DownloadProgressListener(from_uri, new Intent(intent));

			FileFetcher.download(from_uri, to_file_object, accept_header, unsupported_mime_types, progress_listener);
		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(from_uri, e.getMessage(), intent);
			return null;
		} finally {
			// Runs on success, on IOException and on unchecked exceptions alike; isHeld guards the
			// case where acquire failed.
			if (wifi_lock != null && wifi_lock.isHeld()) {
				wifi_lock.release();
			}
		}

		return to_file_object;
	}

	private void broadcastCancelled(String from_uri, Intent intent) {
		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction(FileDownloader.BROADCAST_CANCELLED);
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			broadcast_intent.putExtras(intent.getExtras());
		broadcast_intent.putExtra(FileDownloader.EXTRA_FROM_URI, from_uri);
		broadcast_manager.sendBroadcast(broadcast_intent);
	}

	private void broadcastError(String from_uri, String error_message, Intent intent) {
		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction(FileDownloader.BROADCAST_ERROR);
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			broadcast_intent.putExtras(intent.getExtras());
		broadcast_intent.putExtra(FileDownloader.EXTRA_FROM_URI, from_uri);
		broadcast_intent.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, error_message);
		broadcast_manager.sendBroadcast(broadcast_intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcast_manager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Setting the listener's flag too lets a download still running on the worker stop at its
		// next progress call.
		cancelled = true;
		if (progress_listener != null)
			progress_listener.cancelled = true;
		super.onDestroy();
	}

	private final class DownloadProgressListener implements FileFetcher.FetchListener
	{
		volatile boolean cancelled;
		private Intent intent;
		private long totalBytes;
		private String fromUri;

		DownloadProgressListener(String from_uri, Intent intent)
		{
			fromUri = from_uri;
			this.intent = intent;
		}

		@Override
		public final int getUpdateThreshold() {
			// Step is 5% of the total with a 2 MiB floor: 100 MiB total gives 5 MiB, 10 MiB gives
			// 0.5 MiB so 2 MiB is used, and an unknown total of 0 gives 2 MiB.
			return Math.max((int)(totalBytes * 0.05), 2*1024*1024);
		}

		@Override
		public final void setTotalBytes(long bytes) {
			totalBytes = bytes;
		}

		@Override
		public final boolean onProgress(long totalDownloaded) {
			if (!cancelled) {
				Intent broadcast_intent = new Intent();
				broadcast_intent.setAction(FileDownloader.BROADCAST_PROGRESS);
				broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);

				if (intent != null)
					broadcast_intent.putExtras(intent.getExtras());
				broadcast_intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
				broadcast_intent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, totalDownloaded);
				broadcast_intent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
				broadcast_manager.sendBroadcast(broadcast_intent);
			}
			// No progress broadcast once cancelled; the flag itself is returned to FileFetcher.
			return cancelled;
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel request was handled in onStartCommand; it is no download.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		// A cancel applies to one request only.
		cancelled = false;
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String to_path = intent.getStringExtra(EXTRA_TO_PATH);
		String accept_header = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unsupported_mime_types = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true when the extra is absent.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		// The ERROR broadcast may carry a null source URI here.
		if (fromUri == null || to_path == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File downloaded = downloadFile(fromUri, to_path, accept_header, unsupported_mime_types, overwrite, intent);
		// Cancellation is checked before the result, so a cancelled run never reports DOWNLOADED.
		// A cancel request has reported it already and cleared fromUri.
		if (cancelled) {
			if (fromUri != null)
				broadcastCancelled(fromUri, intent);
			return;
		}
		// Null means the error was already broadcast in downloadFile.
		if (downloaded != null) {
			String from_uri = fromUri;
			String target_path = downloaded.getAbsolutePath();
			Intent broadcast_intent = new Intent();
			broadcast_intent.setAction(FileDownloader.BROADCAST_DOWNLOADED);
			broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null)
				broadcast_intent.putExtras(intent.getExtras());
			broadcast_intent.putExtra(FileDownloader.EXTRA_FROM_URI, from_uri);
			broadcast_intent.putExtra(FileDownloader.EXTRA_TO_PATH, target_path);
			broadcast_manager.sendBroadcast(broadcast_intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null)
			return super.onStartCommand(intent, flags, startId);

		String action = intent.getAction();
		if (action == null)
			return super.onStartCommand(intent, flags, startId);

		if (action.equals(ACTION_CANCEL)) {
			String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
			long intent_timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

			// A timestamp (of currently running instance) newer than that of any cancel
			// request (ie. intent_timestamp), will ignore the cancel request.
			boolean timestamps_are_compatible = (intent_timestamp == 0 || timestamp == 0 || intent_timestamp >= timestamp);

			// && binds tighter than ||, so a cancel without a URI stops whatever runs regardless
			// of timestamp, while one with a URI must be non-empty, match fromUri and pass the
			// timestamp test.
			if (from_uri == null || from_uri.length() > 0 && from_uri.equals(fromUri) && timestamps_are_compatible) {
				cancelled = true;
				if (progress_listener != null)
					progress_listener.cancelled = true;
				broadcastCancelled(fromUri, intent);
				// Cleared so onHandleIntent does not broadcast CANCELLED a second time and a
				// repeated cancel for the same URI no longer matches.
				fromUri = null;
				// Stopping drops the queue, so only a cancel of whatever runs does it; the requests
				// queued behind a cancelled URI go on.
				if (from_uri == null)
					stopSelf();
			}
		}

		// Every intent, cancels included, is queued by the superclass; onHandleIntent then skips
		// the cancel.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Actions and extra keys shared with callers and broadcast receivers.
	 */
	public static final String ACTION_CANCEL = "com.dalmerix.songs.FileDownloader.action.CANCEL";
	public static final String BROADCAST_PROGRESS = "com.dalmerix.songs.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_DOWNLOADING = "com.dalmerix.songs.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.dalmerix.songs.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = "com.dalmerix.songs.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.dalmerix.songs.FileDownloader.broadcast.ERROR";

	public static final String EXTRA_TIMESTAMP = "com.dalmerix.songs.extra.TIMESTAMP";
	public static final String EXTRA_FROM_URI = "com.dalmerix.songs.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.dalmerix.songs.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.dalmerix.songs.extra.ACCEPT_HEADER";
	public static final String EXTRA_OVERWRITE = "com.dalmerix.songs.extra.OVERWRITE";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dalmerix.songs.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_ERROR_MESSAGE = "com.dalmerix.songs.extra.ERROR_MESSAGE";
	public static final String EXTRA_PROGRESS_BYTES = "com.dalmerix.songs.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.dalmerix.songs.extra.TOTAL_BYTES";
}
