/*
 * Table from audio address to cache entry, shared across threads, plus the folder that holds the
 * downloaded files. Setters create an entry on first use, setStatus notifies the status listener
 * only on a real change, and merge folds in another map while deleting duplicate files. write and
 * read use one binary layout: folder, entry count, then per entry the address, file name, cached
 * flag, state name and progress.
 */
package com.fenviro.mohamedfouad;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's entries by address, with the folder their files are in. Reports state changes to its
 * status listener and files it removed to its removal listener; is written to and read from a
 * cache file.
 */
public class AudioCacheMap
{
	public interface FileRemovalListener
	{
		void onFileRemoved(String key, String path, boolean success);
	}

	/**
	 * One instance shared by all callers, so any entry set on it is seen everywhere.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Volatile so a listener set on one thread is seen by callbacks fired from another; each use
	 * copies it to a local first.
	 */
	volatile CacheController.StatusListener statusListener;
	volatile FileRemovalListener removalListener;
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
	/**
	 * Taken from the settings when the map is built; read replaces it with the folder stored in
	 * the file.
	 */
	private String directory = CacheSettings.getCacheDirectory();

	public AudioCacheMap(FileRemovalListener removalListener)
	{
		this.removalListener = removalListener;
	}

	/**
	 * Returns the stored entry, storing an empty one for an unseen address, so later setters
	 * change the object kept in the map.
	 */
	private CacheItem obtain(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = CacheItem.empty();
			items.put(key, item);
		}
		return item;
	}

	public boolean hasItem(String key)
	{
		return key != null && items.containsKey(key);
	}

	public CacheItem getItem(String key)
	{
		CacheItem item = key != null ? items.get(key) : null;
		// A null or unknown address gets an empty entry that is not put in the map, so callers
		// never see null.
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * True for an entry whose file is kept in the cache.
	 */
	public boolean isStored(String key)
	{
		CacheItem item = getItem(key);
		// Needs both the cached flag and a file name; a flagged entry whose name is still blank
		// does not count.
		return item.isCached && item.fileName.length() > 0;
	}

	public String getDirectory()
	{
		return directory;
	}

	/**
	 * The entry's file in the cache folder, or "" when it has none.
	 */
	public String getPath(String key)
	{
		String fileName = getItem(key).fileName;
		return fileName.length() > 0 ? new File(directory, fileName).getPath() : "";
	}

	public CacheItem.CacheState getState(String key)
	{
		return getItem(key).state;
	}

	public void setStatus(String key, CacheItem.CacheState state)
	{
		if (key == null)
			return;
		CacheItem item = obtain(key);
		// Setting the same state twice notifies only once.
		if (item.state != state)
		{
			item.state = state;
			CacheController.StatusListener listener = statusListener;
			if (listener != null)
				listener.onStatusChanged(key, state);
		}
	}

	public void setPersistent(String key, boolean persistent)
	{
		if (key != null)
			obtain(key).isCached = persistent;
	}

	public void setProgress(String key, int progress)
	{
		if (key != null)
			obtain(key).progress = progress;
	}

	public void setFilename(String key, String fileName)
	{
		if (key != null)
			obtain(key).fileName = fileName;
	}

	/**
	 * A file name for the address: its last path segment, made safe, behind a hash of the whole
	 * address so that two addresses never share a file.
	 */
	public String createFilename(String key)
	{
		String path = key.replaceFirst("[?#].*$", "");
		String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return Integer.toHexString(key.hashCode()) + "_" + (name.isEmpty() ? "audio" : name);
	}

	/**
	 * Takes in other's entries; where both hold a file for the same address, this map's stays and
	 * other's file is deleted.
	 */
	public void merge(AudioCacheMap other)
	{
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
		{
			String key = entry.getKey();
			CacheItem theirs = entry.getValue();
			CacheItem ours = items.get(key);
			// An address found only in other is taken in through copy(), and a cached entry from
			// other replaces an uncached one here.
			if (ours == null || (!ours.isCached && theirs.isCached))
			{
				items.put(key, theirs.copy());
			}
			else if (ours.isCached && theirs.isCached && !getPath(key).equals(other.getPath(key)))
			{
				// Reached only when both entries are cached and resolve to different paths;
				// entries on the same path are left alone, since deleting would remove this map's
				// own file.
				String path = other.getPath(key);
				// The delete result goes to the listener; with no listener the file is deleted
				// without a report.
				boolean success = new File(path).delete();
				FileRemovalListener listener = removalListener;
				if (listener != null)
					listener.onFileRemoved(key, path, success);
			}
		}
	}

	/**
	 * The field order must match read exactly; changing one side needs the same change in the
	 * other.
	 */
	void write(DataOutputStream out) throws IOException
	{
		out.writeUTF(directory);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.fileName);
			out.writeBoolean(item.isCached);
			out.writeUTF(item.state.name());
			out.writeInt(item.progress);
		}
	}

	static AudioCacheMap read(DataInputStream in) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(null);
		map.directory = in.readUTF();
		int count = in.readInt();
		for (int i = 0; i < count; i++)
		{
			String key = in.readUTF();
			CacheItem item = CacheItem.empty();
			item.fileName = in.readUTF();
			item.isCached = in.readBoolean();
			try
			{
				// A state name that matches no enum constant becomes an IOException, so callers
				// see a single failure type for a bad file.
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
			}
			catch (IllegalArgumentException e)
			{
				throw new IOException(e);
			}
			item.progress = in.readInt();
			map.items.put(key, item);
		}
		return map;
	}
}
