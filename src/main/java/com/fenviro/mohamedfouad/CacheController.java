/*
 * Keys are strings naming cache entries; setState takes a key with its new CacheItem.CacheState,
 * and StatusListener receives the same pair.
 */
package com.fenviro.mohamedfouad;

/**
 * What a screen may change in the audio cache, and how it hears of changes.
 */
public interface CacheController
{
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.CacheState status);
	}

	void setState(String key, CacheItem.CacheState state);
}
