/*
 * Downloads a URI to a file on the IntentService's single worker thread, one queued request at a
 * time, and reports each stage through local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR,
 * CANCELLED) that carry the request's own extras. Cancel intents are handled on the main thread in
 * onStartCommand. A cancel that matches the running download sets the shared flags, and the
 * ProgressBroadcaster hands its flag back to HttpDownloader through onProgress. Any other cancel
 * is stored in cancelledWaiting and checked when that request is dequeued. A Wi-Fi lock is held
 * around each transfer.
 */
package com.fenviro.mohamedfouad;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService
{
	public static final String ACTION_CANCEL = "com.example.audioapp.FileDownloader.action.CANCEL";
	public static final String EXTRA_FROM_URI = "com.example.audioapp.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.example.audioapp.extra.TO_PATH";
	public static final String EXTRA_TIMESTAMP = "com.example.audioapp.extra.TIMESTAMP";
	public static final String EXTRA_ACCEPT_HEADER = "com.example.audioapp.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.example.audioapp.extra.OVERWRITE";
	public static final String EXTRA_PROGRESS_BYTES = "com.example.audioapp.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.example.audioapp.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE = "com.example.audioapp.extra.ERROR_MESSAGE";

	/**
	 * Callback for a single download. It turns HttpDownloader progress into PROGRESS broadcasts
	 * built from a copy of the request intent. Its cancelled flag is set from the main thread by
	 * onStartCommand and onDestroy, so it is volatile.
	 */
	private final class ProgressBroadcaster implements HttpDownloader.DownloadCallback
	{
		private Intent originalIntent;
		private String fromUri;
		private long totalBytes;
		volatile boolean cancelled;

		ProgressBroadcaster(String fromUri, Intent originalIntent)
		{
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final void setTotalBytes(long totalBytes)
		{
			this.totalBytes = totalBytes;
		}

		@Override
		public final int getUpdateThreshold()
		{
			// The threshold is the larger of 5% of the total and 2 MiB. For a 100 MiB file, 5% is
			// 5,242,880 bytes, so it wins. For a 10 MiB file, 5% is 524,288, so 2 MiB is used. An
			// unknown total of 0 gives 2 MiB.
			return Math.max((int)(totalBytes * 0.05), 2*1024*1024);
		}

		@Override
		public final boolean onProgress(long progressBytes)
		{
			if (!cancelled)
				broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
			// After a cancel, no further progress is broadcast, and the flag is returned to the
			// downloader as the answer to this call.
			return cancelled;
		}
	}

	/**
	 * These describe the running request. The worker thread writes them and onStartCommand reads
	 * and sets them on the main thread, hence volatile.
	 */
	private volatile long timestamp;
	private volatile String fromUri;
	private volatile boolean cancelled;
	/** Set when onStartCommand has told of the running download's cancel. */
	private volatile boolean cancelSent;
	/** Cancel times of downloads that wait in the queue, by URI. */
	private final Map<String, Long> cancelledWaiting = new ConcurrentHashMap<>();
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Replaced for each download. It stays null until the first transfer starts.
	 */
	ProgressBroadcaster progressListener;

	/**
	 * A constructor is required, and must call the super <code>IntentService(String)</code>
	 * constructor with a name for the worker thread.
	 */
	public FileDownloader()
	{
		super("FileDownloader");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Broadcasts go through LocalBroadcastManager, so only receivers inside this app's process
		// get them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Marks the running download cancelled so its progress callback reports the cancel at its
		// next update.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with the intent that started
	 * the service. When this method returns, IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A cancel was handled when it arrived, in onStartCommand
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		fromUri			= intent.getStringExtra(EXTRA_FROM_URI);
		timestamp		= intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		// A download cancelled while it waited, by a cancel no older than its request, is not run
		Long cancelledAt = fromUri != null ? cancelledWaiting.remove(fromUri) : null;
		// Suppose a cancel stamped 500 is stored. A request stamped 400 is skipped because 500 >=
		// 400, while one stamped 600 runs. A zero on either side means no timestamp, and the
		// request is always skipped.
		cancelled		= cancelledAt != null && (cancelledAt == 0 || timestamp == 0 || cancelledAt >= timestamp);
		// cancelSent belongs to the running download, so each request starts without it.
		cancelSent		= false;
		String toPath	= intent.getStringExtra(EXTRA_TO_PATH);
		String accept	= intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		
		if (fromUri != null && toPath != null)
		{
			// A request skipped as cancelled never downloads and leaves output null.
			final File output = cancelled ? null : downloadFile(fromUri, toPath, accept, unacceptable, overwrite, intent);

			// Cancellation is checked first, so a download stopped part way reports cancelled, not
			// downloaded, once: here unless onStartCommand already did.
			if (cancelled && !cancelSent)
				broadcastCancelled(fromUri, intent);
			else if (!cancelled && output != null)
				broadcastDownloaded(fromUri, output.getAbsolutePath(), intent) ;
		}
		else
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is handled here, on the main thread, because a queued intent would only reach
		// onHandleIntent after the running download ends. A waiting download that is cancelled
		// is skipped when its turn comes; the other waiting downloads still run.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL))
			{
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// Same rule as in onHandleIntent: a cancel stamped earlier than the running
				// request leaves that request alone.
				boolean parametersMatch = ts == 0 || timestamp == 0 || ts >= timestamp;
				// A null URI cancels whatever download fromUri names. An empty URI is neither
				// matched nor stored.
				if (uri == null || uri.length() > 0 && uri.equals(fromUri) && parametersMatch)
				{
					cancelled = true;
					// Tells onHandleIntent that CANCELLED has already been broadcast, so it is not
					// sent twice.
					cancelSent = true;
					if (progressListener != null)
						progressListener.cancelled = true;
					broadcastCancelled(fromUri, intent);
				}
				else if (uri.length() > 0)
					cancelledWaiting.put(uri, ts);
			}
		}
		// The cancel intent is still queued by the superclass; onHandleIntent returns at once when
		// it reaches it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private File downloadFile(String fromUri, String toPath, String accept, Collection<String> unacceptable, boolean overwrite, Intent intent)
	{
		if (fromUri == null || toPath == null)
			return null;
		
		File output = new File(toPath);
		
		if (output.isDirectory())
		{
			// The name is guessed from the URL alone, since neither a content disposition nor a
			// MIME type is given.
			String name = URLUtil.guessFileName(fromUri, null, null);
			if (name == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			output = new File(output, name);
		}
		
		// An existing file is kept when overwriting is not requested
		if (!overwrite && output.exists())
			return output;

		WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// A full-mode lock keeps Wi-Fi active while the transfer runs on this thread.
		WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		
		try
		{
			if (wifiLock != null)
			{
				// Not reference counted, so one release frees the lock however often it was
				// acquired.
				wifiLock.setReferenceCounted(false);
				
				// Some devices don't support WifiLocks; the download goes on without one
				try
				{
					wifiLock.acquire();
				}
				catch (UnsupportedOperationException e)
				{
					e.printStackTrace();
				}
			}
			
			
			String absPath = output.getAbsolutePath();
			broadcastDownloading(fromUri, absPath, intent);

			// The listener keeps a copy of the request intent for its progress broadcasts.
			progressListener = new ProgressBroadcaster(fromUri, new Intent(intent));
			// Blocks this worker thread until the transfer ends. An IOException from it goes to
			// the catch below.
			HttpDownloader.download(fromUri, output, accept, unacceptable, progressListener);
			
			return output;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// Null is then returned, so onHandleIntent sends no DOWNLOADED broadcast.
			broadcastError(fromUri, e.getMessage(), intent);
		}
		finally
		{
			// Runs after success and after any exception thrown inside the try, so the lock is not
			// left held.
			if (wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}
		
		return null;
	}
	
	private void broadcastDownloading(String from, String to, Intent originalIntent)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Request extras are copied first, so the keys put afterwards replace any with the same
		// name. Here EXTRA_TO_PATH becomes the absolute path.
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);
		
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastProgress(String from, long progress, long total, Intent originalIntent)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		
		intent.putExtra(EXTRA_FROM_URI, from);
		// Receivers can work out a fraction as progress over total. The total is 0 if
		// setTotalBytes was never called.
		intent.putExtra(EXTRA_PROGRESS_BYTES, progress);
		intent.putExtra(EXTRA_TOTAL_BYTES, total);
		
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloaded(String from, String to, Intent originalIntent)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);

		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String from, String message, Intent originalIntent)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		if (originalIntent != null && originalIntent.getExtras() != null)
			intent.putExtras(originalIntent.getExtras());
		
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastCancelled(String from, Intent originalIntent)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		if (originalIntent != null && originalIntent.getExtras() != null)
			intent.putExtras(originalIntent.getExtras());
		
		// Apart from the copied request extras, CANCELLED carries only the source URI.
		intent.putExtra(EXTRA_FROM_URI, from);
		localBroadcastManager.sendBroadcast(intent);
	}
}
