/*
 * A mutable record of one cache entry, with a factory for a fresh entry in state NONE and a copy
 * that duplicates all four fields into a new object.
 */
package com.fenviro.mohamedfouad;

/**
 * The cache's entry for one address: the file it was downloaded to, whether that file is kept, the
 * entry's state and the position to resume playing from.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	public String fileName = "";
	public boolean isCached;
	public CacheState state = CacheState.NONE;
	public int progress;

	/**
	 * A new entry for an address the cache does not hold.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}

	/**
	 * A field-by-field copy. Strings and enum values are immutable, so reassigning a field on the
	 * copy never changes this entry.
	 */
	CacheItem copy()
	{
		CacheItem item = new CacheItem();
		item.fileName = fileName;
		item.isCached = isCached;
		item.state = state;
		item.progress = progress;
		return item;
	}
}
