/*
 * Runs as an Android service that manages an audio download cache. The cache is a current
 * AudioCacheMap keyed by source URI, which is saved to and loaded from named cache files. Requests
 * arrive as start intents through onStartCommand or as calls through the binder, and each becomes
 * an intent to a separate downloader, saver, loader or updater service. Those services report back
 * through local broadcasts, which four inner receivers use to update the map and send AudioCache
 * events. The receivers share several pieces of state: currentFile and currentMap, the savingFile
 * and loadingFile guards, pendingDownloads with activeDownloads for the foreground notification,
 * and lastChangeTime against lastSaveTime to decide when a save is due. onCreate must run first
 * because it creates the broadcaster and registers the receivers.
 */
package com.fenviro.mohamedfouad;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController
{
	/**
	 * Name of the cache file that currentMap belongs to. It is empty until switchCache sets it,
	 * and SAVE_CACHE and LOAD_CACHE requests without a filename extra fall back to it.
	 */
	String currentFile = "";
	/**
	 * Name of a load to start once the running save reports SAVED, CANCELLED or ERROR. Empty means
	 * nothing is waiting, and load clears it when the same name starts.
	 */
	private String queuedLoad = "";
	/**
	 * Name of the load in progress, used so a second load of the same name is skipped. Every
	 * loader outcome for that name resets it to empty.
	 */
	private String loadingFile;
	/**
	 * Name of the save in progress. startSaving refuses the same name while it is set, and the
	 * saver receiver only acts on events whose FILENAME equals it.
	 */
	private String savingFile;
	/**
	 * Count of downloads that keep the foreground notification up. Each finishing event for a
	 * pending key lowers it, and at zero or below it is clamped to 0, pending changes are saved
	 * and the notification is removed.
	 */
	private int activeDownloads;
	/**
	 * Wall-clock milliseconds of the last status change or merge, compared against lastSaveTime in
	 * hasChanges.
	 */
	private long lastChangeTime;
	/**
	 * Set from savingSince when a save completes, not from the completion time, so that changes
	 * made while the save ran still count as unsaved.
	 */
	private long lastSaveTime;
	/** When the running save began: changes after it are not in the saved file. */
	private long savingSince;
	/**
	 * Each receiver is registered in onCreate only while its field is null, and it is unregistered
	 * and nulled in onDestroy, so a receiver is never registered twice.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * URIs with a download in flight. The set is created lazily and dropped back to null when it
	 * empties, so every reader goes through isPending or a null check. Adding a key twice has no
	 * effect.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Set in onCreate. All requests to the helper services are answered through it, and all
	 * AudioCache events go out through it.
	 */
	LocalBroadcastManager localBroadcaster;

	/**
	 * Optional second listener that gets every status change after the STATUS_CHANGE broadcast.
	 * Null means only the broadcast is sent.
	 */
	private CacheController.StatusListener listener;

	/**
	 * Built once and reused, so progress updates rewrite the same notification instead of building
	 * a new one each time.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * Process-wide registry that maps a cache file name to its map. The saver finds the map to
	 * write through it, and loaded maps are looked up in it by name. It stays null until the first
	 * registerMap, so readers check for null.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Turns file removals reported by a map into a DELETED broadcast, or into an ERROR broadcast
	 * with a message that names the path.
	 */
	private AudioCacheMap.FileRemovalListener removalListener = new AudioCacheMap.FileRemovalListener()
	{
		@Override
		public final void onFileRemoved(String key, String path, boolean success)
		{
			if (success)
			{
				broadcastDeleted(key, path);
			}
			else
			{
				broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * The map that every request works on. switchCache and merge-loads replace it, and onDestroy
	 * sets it to null, which is why the accessors below check for null.
	 */
	AudioCacheMap currentMap = new AudioCacheMap(removalListener);

	/**
	 * Stamps lastChangeTime so that hasChanges sees the change. It then broadcasts STATUS_CHANGE
	 * with the state's enum name and the key, and finally forwards the change to the optional
	 * listener.
	 */
	private CacheController.StatusListener statusListener = new CacheController.StatusListener()
	{
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheState status)
		{
			lastChangeTime = System.currentTimeMillis();
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.example.audioapp.extra.STATUS", status.name());
			broadcastIntent.putExtra("com.example.audioapp.extra.FILE", key);
			localBroadcaster.sendBroadcast(broadcastIntent);
			if (listener != null)
			{
				listener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Prepares the broadcaster, the notification channel, the current map's status listener and
	 * the four receivers. Every request path depends on these being in place.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Channels exist only from Android O on. The id "audio_cache" must match the one used in
		// getNotificationBuilder. The channel has low importance, stays hidden on the lock screen,
		// and shows no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The shared EMPTY map is replaced with a fresh one, so the status listener is never
		// attached to AudioCacheMap.EMPTY.
		if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
			currentMap = new AudioCacheMap(removalListener);
		currentMap.statusListener = statusListener;
		if (downloaderReceiver == null)
		{
			// These downloader actions must match the ones tested in
			// FileDownloaderReceiver.onReceive, or those events are never delivered.
			IntentFilter filter = new IntentFilter("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcaster.registerReceiver(downloaderReceiver, filter);
		}

		if (null == saverReceiver)
		{
			IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcaster.registerReceiver(saverReceiver, filter);
				// Starts with no save running. Clearing it here and in onDestroy ties the guard to
				// the lifetime of the receiver that would otherwise clear it.
				savingFile = "";
			}
		}
		if (null == loaderReceiver)
		{
			IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcaster.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}
		if (null == updaterReceiver)
		{
			IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcaster.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onLowMemory()
	{

		super.onLowMemory();
	}

	/**
	 * Teardown order matters here. The receivers are unregistered first, then any unsaved changes
	 * go to a new save whose result this instance will no longer hear. Last, the listeners are
	 * detached from every registered map that still points at this instance, so status changes on
	 * maps kept in the static registry stop reaching a destroyed service.
	 */
	@Override
	public void onDestroy()
	{
		if (null != downloaderReceiver)
		{
			localBroadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (null != saverReceiver)
		{
			localBroadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (null != loaderReceiver)
		{
			localBroadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (null != updaterReceiver)
		{
			localBroadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cacheMaps != null)
		{
			// Maps that were current before a switch stay registered too
			for (AudioCacheMap map : cacheMaps.values())
				if (map.statusListener == statusListener)
				{
					map.statusListener = null;
					map.removalListener = null;
				}
		}
		if (null != currentMap)
		{
			currentMap.statusListener = null;
			currentMap.removalListener = null;
		}
		currentMap = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{

		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Dispatches on the action: START and SET_ITEM do nothing, and any other action not listed
	 * falls through untouched. START_NOT_STICKY means the system does not recreate the service
	 * just to redeliver a command.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals("com.example.audioapp.AudioCache.action.START"))
		{

		}
		else if (action.equals("com.example.audioapp.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
			// An empty or missing filename falls back to currentFile. If both are empty, save and
			// load ignore the request.
			if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0))
			{
				filename = currentFile;
			}
			// With ONLY_IF_CHANGED set, the save runs only when hasChanges is true. For example,
			// lastChangeTime 5000 against lastSaveTime 4000 saves, while 4000 against 4000 does
			// not.
			if (!intent.getBooleanExtra("com.example.audioapp.extra.ONLY_IF_CHANGED", false) || hasChanges())
				save(filename);
		}
		else if (action.equals("com.example.audioapp.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0))
			{
				filename = currentFile;
			}
			load(filename);
		}
		else if (action.equals("com.example.audioapp.AudioCache.action.SET_ITEM"))
		{

		}
		else if (action.equals("com.example.audioapp.AudioCache.action.DOWNLOAD"))
		{
			String from = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.example.audioapp.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
			// The optional PendingIntent travels with the download and is sent when the file
			// arrives, if AUTOPLAY is set.
			PendingIntent playActionIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
			download(from, overwrite, autoplay, playActionIntent);
		}
		else if (action.equals("com.example.audioapp.AudioCache.action.DELETE"))
		{
			delete(intent.getStringExtra("com.example.audioapp.extra.FROM_URI"));
		}

		return START_NOT_STICKY;
	}

	/**
	 * Returning true asks the system to call onRebind, instead of onBind, when a client binds
	 * again after all clients have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	/**
	 * Each bind gets a new ServiceBinder wrapping this instance, so bound clients call the public
	 * methods directly.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Returns null for a null or empty key, before any map has been registered, or for an unknown
	 * name.
	 */
	public static AudioCacheMap getCacheMap(String key)
	{
		if (key != null && key.length() > 0 && cacheMaps != null)
		{
			return cacheMaps.get(key);
		}
		return null;
	}

	/**
	 * A null map removes the entry for the key, while an empty or null key is ignored. A name
	 * registered again replaces the earlier map.
	 */
	public static void registerMap(String key, AudioCacheMap map)
	{
		if (key != null && key.length() > 0)
		{
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if (cacheMaps != null)
			{
				if (map != null)
				{
					cacheMaps.put(key, map);
				}
				else
				{
					cacheMaps.remove(key);
				}
			}
		}
	}

	/**
	 * Reads the persistent flag "notfound_" plus the name from the service's private preferences.
	 * The result is false for an empty name or when the flag was never set. The filename must not
	 * be null, since its length is read first.
	 */
	static boolean isNotFound(Context context, String filename)
	{
		boolean notFound = false;
		if (filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
					Context.MODE_PRIVATE);
			if (prefs != null)
			{
				notFound = prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return notFound;
	}

	/**
	 * Sets the flag that isNotFound reads. apply writes it asynchronously, but it becomes visible
	 * to later reads through the same preferences at once.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename == null || filename.length() <= 0)
			return;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putBoolean("notfound_" + filename, true);
				editor.apply();
			}
		}
	}

	/**
	 * Saves the current map under currentFile only when something changed since the last completed
	 * save. startSaving skips the call if currentFile is empty.
	 */
	private void saveIfChanged()
	{
		if (hasChanges())
		{
			startSaving(currentFile, currentMap);
		}
	}

	// True when an item changed after the start of the last completed save
	private boolean hasChanges()
	{
		// Both are wall-clock milliseconds. A change in the millisecond a completed save began, for
		// example both 1000, counts as saved.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Always writes currentMap, even when the name given differs from currentFile, so the current
	 * entries can be saved under another name.
	 */
	void save(String filename)
	{
		startSaving(filename, currentMap);
	}

	/**
	 * A null map, an empty name, or a name already being saved is ignored. The map is registered
	 * under the name because the saver receives only the filename. savingSince is taken before the
	 * start, so a change at 1500 during a save begun at 1000 still leaves hasChanges true after
	 * SAVED.
	 */
	private void startSaving(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0 && map != null &&
				!filename.equals(savingFile))
		{
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			registerMap(filename, map);
			saverIntent.putExtra("com.example.audioapp.extra.FILENAME", filename);
			savingFile = filename;
			savingSince = System.currentTimeMillis();
			// startForegroundService is used because the saver is started as a foreground service,
			// which from Android O on must call startForeground soon after it starts.
			ContextCompat.startForegroundService(this, saverIntent);
		}
	}

	/**
	 * A load of the name already loading is skipped. The result comes back through
	 * AudioCacheLoaderReceiver.
	 */
	void load(String filename)
	{
		if (filename != null && filename.length() > 0 &&
				!filename.equals(loadingFile))
		{
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.example.audioapp.extra.FILENAME", filename);
			loadingFile = filename;
			startService(loaderIntent);
			if (filename.equals(queuedLoad)) queuedLoad = "";
		}
	}

	/**
	 * For an unknown key, a fresh empty map is registered and a load for that name is started. For
	 * a known key, the registered map is reused with this service's listeners, and the flag only
	 * decides whether the outgoing map is passed to its merge. currentFile follows the key in both
	 * cases.
	 */
	void switchCache(String key, boolean deleteOldCacheFile)
	{
		AudioCacheMap newMap = getCacheMap(key);
		if (newMap == null)
		{
			currentMap = new AudioCacheMap(removalListener);
			currentMap.statusListener = statusListener;
			registerMap(key, currentMap);
			load(key);
		}
		else
		{
			newMap.removalListener = removalListener;
			newMap.statusListener = statusListener;
			if (deleteOldCacheFile
					&& currentMap != null
					&& newMap != currentMap)
			{
				newMap.merge(currentMap);
			}
			currentMap = newMap;
		}
		currentFile = key;
	}

	/**
	 * Plain download: the file is not overwritten and nothing is played when it arrives.
	 */
	public boolean requestDownload(String from)
	{
		return download(from, false, false, null);
	}

	/**
	 * Returns true when the file is already pending, already cached, or now queued, and false when
	 * there is no map, the URI is empty, or storage is unavailable. A true result does not mean
	 * the file has arrived. Completion comes later through FileDownloaderReceiver.
	 */
	public boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent playActionIntent)
	{
		// A repeated request for a file in flight is absorbed, so activeDownloads is not raised
		// twice for one download.
		if (isPending(from))
			return true;

		if (currentMap == null || from == null || from.length() <= 0)
			return false;
		// A stored entry whose file still exists is reported as ALREADY_IN_CACHE. If the file has
		// vanished, the request falls through and downloads it again.
		if (!overwrite && currentMap.isStored(from))
		{
			String path = currentMap.getPath(from);
			if (new File(path).exists())
			{
				currentMap.setStatus(from, CacheItem.CacheState.READY);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.example.audioapp.extra.FROM_URI", from);
				broadcastIntent.putExtra("com.example.audioapp.extra.TO_PATH", path);
				localBroadcaster.sendBroadcast(broadcastIntent);
				return true;
			}
		}
		if (!CacheSettings.isStorageAvailable())
		{
			return false;
		}
		else
		{
			Notification notification = getNotificationBuilder()
					.setContentText("")
					.build();
			// The counter is raised before startForeground. Each completion, cancel or error for a
			// pending key lowers it again, and the last one removes the notification.
			++activeDownloads;
			startForeground(R.id.audio_download_notification, notification);
			currentMap.setStatus(from, CacheItem.CacheState.QUEUED);
			// The folder is created before the path is handed over, so the downloader can write
			// straight into it. A name is created and stored for the URI before getPath is read
			// for TO_PATH.
			new File(currentMap.getDirectory()).mkdirs();
			String filename = currentMap.createFilename(from);
			currentMap.setFilename(from, filename);
			Intent downloaderIntent = new Intent(this, FileDownloader.class);
			downloaderIntent.putExtra("com.example.audioapp.extra.FROM_URI", from);
			downloaderIntent.putExtra("com.example.audioapp.extra.TO_PATH", currentMap.getPath(from));
			downloaderIntent.putExtra("com.example.audioapp.extra.ACCEPT_HEADER", "audio/*");
			downloaderIntent.putExtra("com.example.audioapp.extra.AUTOPLAY", autoplay);
			// The cache file name lets the receiver tell whether a finished download still belongs
			// to the current map after a switch.
			downloaderIntent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentFile);
			downloaderIntent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
			if (playActionIntent != null)
			{
				downloaderIntent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", playActionIntent);
			}
			downloaderIntent.putExtra("com.example.audioapp.extra.OVERWRITE", false);
			ArrayList<String> unacceptable = new ArrayList<>();
			// text/html is passed as an unacceptable MIME type for this download.
			unacceptable.add("text/html");

			downloaderIntent.putStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
			startService(downloaderIntent);
			// The key is added only after the downloader has been started, so isPending now
			// absorbs repeated requests for it.
			addPendingDownload(from);
			return true;
		}
	}

	/**
	 * Returns false when there is no map, the URI is empty, storage is unavailable, or the entry
	 * is not stored. Otherwise it returns true while deletion continues on a FileDeleteTask, even
	 * when the stored path is empty and nothing is done.
	 */
	public boolean delete(final String from)
	{

		if (currentMap == null || from == null || from.length() <= 0 || !CacheSettings.isStorageAvailable()
				|| !currentMap.isStored(from))
		{
			return false;
		}
		else
		{
			final String path = currentMap.getPath(from);
			if (path != null && path.length() > 0)
			{
				if (new File(path).exists())
				{
					new FileDeleteTask(new FileDeleteTask.DeleteListener() {
						@Override
						public final void onDeleted(boolean success)
						{
							// Only a successful delete clears the persistent flag and resets the
							// status to READY. A failure leaves the entry as it was and broadcasts
							// an error that names the path.
							if (success)
							{
								currentMap.setPersistent(from, false);
								currentMap.setStatus(from, CacheItem.CacheState.READY);
								broadcastDeleted(from, path);
							}
							else
							{
								broadcastFileError(from, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				}
				else
				{
					// A missing file gets the same state reset, but no DELETED broadcast is sent.
					currentMap.setPersistent(from, false);
					currentMap.setStatus(from, CacheItem.CacheState.READY);
				}
			}
			return true;
		}
	}

	/**
	 * With no current map, an empty item is returned instead of null.
	 */
	public CacheItem getItem(String key)
	{
		if (currentMap != null)
		{
			return currentMap.getItem(key);
		}
		return CacheItem.empty();
	}

	/**
	 * This accessor and the ones below forward to currentMap and fall back to false, an empty
	 * string or no action when it is null, as it is after onDestroy.
	 */
	public boolean contains(String from)
	{
		boolean hasItem = false;
		if (currentMap != null)
			hasItem = currentMap.hasItem(from);
		return hasItem;
	}

	public boolean isStored(String from)
	{
		boolean isStored = false;
		if (currentMap != null)
		{
			isStored = currentMap.isStored(from);
		}
		return isStored;
	}

	public String getPath(String from)
	{
		String path = "";
		if (currentMap != null)
		{
			path = currentMap.getPath(from);
		}
		return path;
	}

	public void setCached(String from, boolean isPersistent)
	{
		if (currentMap != null)
		{
			currentMap.setPersistent(from, isPersistent);
		}
	}

	@Override
	public void setState(String from, CacheItem.CacheState status)
	{
		if (currentMap != null)
		{
			currentMap.setStatus(from, status);
		}
	}

	/**
	 * Stores the position as the item's progress in the current map.
	 */
	public void setResumePosition(String from, int progress)
	{
		if (currentMap != null)
		{
			currentMap.setProgress(from, progress);
		}
	}

	/**
	 * Where a file of the cache folder with this name is.
	 */
	public String getCachePath(String fileName)
	{
		// Falls back to the configured cache directory when there is no current map.
		return new File(currentMap != null ? currentMap.getDirectory() : CacheSettings.getCacheDirectory(), fileName).getPath();
	}

	/**
	 * LOADED and CANCELLED events name the cache file in FILENAME. Both are used for loads, and
	 * CANCELLED is also used for saves.
	 */
	void broadcastLoaded(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.audioapp.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.audioapp.extra.FILENAME", filename);
		localBroadcaster.sendBroadcast(broadcastIntent);
	}

	void broadcastCancelled(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.audioapp.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.audioapp.extra.FILENAME", filename);
		localBroadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Reports a removed file by URI and path. The same event is sent both from delete and from map
	 * removals.
	 */
	void broadcastDeleted(String from, String path)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.audioapp.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.audioapp.extra.FROM_URI", from);
		broadcastIntent.putExtra("com.example.audioapp.extra.TO_PATH", path);
		localBroadcaster.sendBroadcast(broadcastIntent);

	}

	void broadcastDownloaded(String from, String path)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.audioapp.extra.FROM_URI", from);
		broadcastIntent.putExtra("com.example.audioapp.extra.TO_PATH", path);
		localBroadcaster.sendBroadcast(broadcastIntent);

	}

	/**
	 * The error event carries the key in FILE along with a readable message. broadcastError sends
	 * the same action with an empty FILE and no message.
	 */
	void broadcastFileError(String filename, String message)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", message);
		broadcastIntent.putExtra("com.example.audioapp.extra.FILE", filename);
		localBroadcaster.sendBroadcast(broadcastIntent);
	}

	void broadcastError()
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.audioapp.extra.FILE", "");
		localBroadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Built lazily on the "audio_cache" channel as an ongoing, silent download notification. The
	 * content text and progress are changed per update on this same builder.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (null == notificationBuilder)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void addPendingDownload(String from)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(from);
	}

	boolean isPending(String from)
	{
		return pendingDownloads != null && from != null && pendingDownloads.contains(from);
	}

	/**
	 * Maps downloader events onto the current map and rebroadcasts them as AudioCache events.
	 * Events that belong to another cache file are forwarded to AudioCacheUpdater when they
	 * complete.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String audioCacheFileName = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
			// For example, a download started while "a.cache" was current arrives after a switch
			// to "b.cache". forCacheFile is then false, and the current map is touched only if it
			// also has that key.
			boolean forCacheFile = audioCacheFileName != null && audioCacheFileName.equals(currentFile);

			if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String from = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
				if (from != null && from.length() > 0 && (forCacheFile || currentMap.hasItem(from)))
				{
					String to = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
					currentMap.setStatus(from, CacheItem.CacheState.DOWNLOADING);
					// Re-adding the key keeps a download that is reported as running treated as
					// pending.
					addPendingDownload(from);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.example.audioapp.extra.FROM_URI", from);
					broadcastIntent.putExtra("com.example.audioapp.extra.TO_PATH", to);
					localBroadcaster.sendBroadcast(broadcastIntent);
				}

			}

			if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String from = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
				if (from != null && from.length() > 0)
				{
					if (forCacheFile || currentMap.hasItem(from))
					{
						String to = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
						// The file is marked persistent before the status change, so the change
						// stamps lastChangeTime and a later save records both.
						currentMap.setPersistent(from, true);
						currentMap.setStatus(from, CacheItem.CacheState.DOWNLOADED);
						if (intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false))
						{
							PendingIntent playActionIntent = null;
							if (intent.hasExtra("com.example.audioapp.extra.AUTOPLAY_INTENT"))
							{
								playActionIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
							}
							if (playActionIntent != null)
							{
								try
								{
									// A cancelled PendingIntent is ignored. The download still
									// counts as finished.
									playActionIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
									// The autoplay target no longer accepts the intent
								}
							}
						}
						// Computed before the key leaves pendingDownloads, because afterwards
						// isPending would be false and the counter would never drop.
						boolean decrease = forCacheFile || isPending(from);
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(from, to);
						// After the last active download ends, the counter is clamped at zero, the
						// map is saved if changed, and the notification is removed.
						if (decrease)
						{
							--activeDownloads;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// This can run after the block above when the current map also holds the key.
					// In that case both the current map and the other file's map record the
					// download.
					if (!forCacheFile)
					{
						// The download belongs to another cache file: let the updater record it there
						String to = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
						if (audioCacheFileName != null && !audioCacheFileName.isEmpty()
								&& from != null && !from.isEmpty()
								&& to != null && !to.isEmpty())
						{
							Intent serviceIntent = new Intent("com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(), AudioCacheUpdater.class);
							// All of the downloader's extras are passed on, including AUTOPLAY and
							// its intent, which AudioCacheUpdaterReceiver reads back later.
							if (intent != null)
								serviceIntent.putExtras(intent.getExtras());
							serviceIntent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME",
									audioCacheFileName);
							serviceIntent.putExtra("com.example.audioapp.extra.KEY", from);
							serviceIntent.putExtra("com.example.audioapp.extra.PATH", to);
							ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
						}
					}
				}
			}
			if ("com.example.audioapp.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String from = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
				if (from != null && from.length() > 0 &&
						(forCacheFile || currentMap.hasItem(from)))
				{
					long progressBytes = intent.getLongExtra("com.example.audioapp.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.example.audioapp.extra.TOTAL_BYTES", 0);
					String to = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
					String filename = "";
					if (to != null)
					{
						// Takes the text after the last slash or backslash. For example,
						// "/data/x/abc.mp3" gives "abc.mp3", and a path with neither is used
						// whole.
						int index = to.lastIndexOf('/');
						if (index < 0)
							index = to.lastIndexOf('\\');
						if (index >= 0)
							filename = to.substring(index + 1);
						else
							filename = to;
					}
					Notification notification = getNotificationBuilder()
							.setContentText(filename)
							.setProgress((int)totalBytes, (int)progressBytes, false)
							.build();
					// Uses the same id as startForeground, so this replaces the foreground
					// notification instead of adding a second one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if ("com.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String from = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
				if (from != null && from.length() > 0 &&
						(forCacheFile || currentMap.hasItem(from)))
				{
					currentMap.setStatus(from, CacheItem.CacheState.CANCELLED);
					// Only downloads counted by this service lower activeDownloads, and they use
					// the same zero handling as a completion.
					if (forCacheFile || isPending(from))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.example.audioapp.FileDownloader.broadcast.ERROR".equals(action))
			{
				String from = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
				if (from != null && from.length() > 0 &&
						(forCacheFile || currentMap.hasItem(from)))
				{
					currentMap.setStatus(from, CacheItem.CacheState.ERROR);
					String errorMessage = intent.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE");
					// Sends the downloader's message when there is one, and a generic error with
					// an empty FILE otherwise.
					if (errorMessage != null && errorMessage.length() > 0)
					{
						broadcastFileError(from, errorMessage);
					}
					else
					{
						broadcastError();
					}
					if (forCacheFile || isPending(from))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

		}

	}

	/**
	 * Events for any name other than savingFile are ignored, so a late event from an older save
	 * cannot clear the guard of the current one. All three outcomes free the guard and start any
	 * queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.example.audioapp.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				if (filename != null && filename.equals(savingFile))
				{
					// hasChanges compares later status changes against the time this save began.
					lastSaveTime = savingSince;
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.example.audioapp.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.example.audioapp.extra.FILENAME", filename);
					localBroadcaster.sendBroadcast(broadcastIntent);
					savingFile = "";
					// The queued load starts only after the save has ended in some way.
					if (queuedLoad != null && queuedLoad.length() > 0)
					{
						load(queuedLoad);
						queuedLoad = "";
					}
				}
			}
			if ("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				if (filename != null && filename.equals(savingFile))
				{
					broadcastCancelled(filename);
					savingFile = "";
					if (queuedLoad != null && queuedLoad.length() > 0)
					{
						load(queuedLoad);
						queuedLoad = "";
					}
				}
			}
			if ("com.example.audioapp.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				if (filename != null && filename.equals(savingFile))
				{
					broadcastError();
					savingFile = "";
					if (queuedLoad != null && queuedLoad.length() > 0)
					{
						load(queuedLoad);
						queuedLoad = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader results in three cases: a merge of another file into the current cache, a
	 * load of the current file, and a load of some other file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.example.audioapp.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					// The loaded map takes over the current one's entries through its merge and is
					// registered under currentFile. The other file is deleted from the app's file
					// directory, flagged as not found, and dropped from the registry. If that map
					// is missing or names the current file, nothing happens.
					if (intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false))
					{
						// Merge the loaded map into the current one, then drop its file
						boolean merged = false;
						if (filename.length() > 0 && !filename.equals(currentFile))
						{
							AudioCacheMap newMap = getCacheMap(filename);
							if (newMap != null)
							{
								newMap.removalListener = removalListener;
								newMap.statusListener = statusListener;
								if (newMap != currentMap &&
										currentMap != null)
								{
									newMap.merge(currentMap);
								}
								currentMap = newMap;
								registerMap(currentFile, currentMap);
								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists())
								{
									new FileDeleteTask(new FileDeleteTask.DeleteListener()
									{
										@Override
										public final void onDeleted(boolean success)
										{

										}
									}).execute(path);
								}
								markNotFound(AudioCacheService.this, filename);
								if (filename.length() > 0 && cacheMaps != null)
									cacheMaps.remove(filename);
								merged = true;
							}
						}
						if (merged)
						{
							// Stamped so the next saveIfChanged writes the merged entries under
							// currentFile.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFile))
					{
						// Makes the loaded map current, with the map that was current until now
						// passed to its merge.
						switchCache(filename, true);
						if (filename.equals(queuedLoad))
							queuedLoad = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFile = "";
					}
					else if (filename.equals(loadingFile))
					{
						// Loaded for a file that is not current: it stays registered under its name
						broadcastLoaded(filename);
						loadingFile = "";
					}
				}

			}
			if ("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile))
				{
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			// With MERGE_AND_DELETE set, the missing file is only flagged through markNotFound.
			// loadingFile stays unchanged and no error is sent.
			if ("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				if (intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFile))
				{
					broadcastError();
					loadingFile = "";
				}
			}
			if ("com.example.audioapp.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				// Failed merge-loads are silent. Only an error for the name being loaded is
				// reported and clears the guard.
				if (!intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false)
						&& filename != null && filename.equals(loadingFile))
				{
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater, which records downloads for cache files other than
	 * the current one. It plays the file if asked to, and it settles the pending count for keys
	 * this service started.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.example.audioapp.extra.PATH");
					if (intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false))
					{
						PendingIntent playActionIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
						if (playActionIntent != null)
						{
							try
							{
								playActionIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
								// The autoplay target no longer accepts the intent
							}
						}
					}
					// A key this service counted leaves the pending set and lowers
					// activeDownloads. Any other key is only announced as downloaded.
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(key, path);
					}
				}
			}
			// A cancel or error from the updater only settles the counting for keys this service
			// still tracks.
			if ("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
				if (key != null && key.length() > 0
						&& isPending(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					--activeDownloads;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			if ("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
				if (key != null && key.length() > 0
						&& isPending(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					--activeDownloads;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

}
