/*
 * Marks one address as downloaded inside a named cache file. It prefers the map registered in
 * AudioCacheService, else loads the file, else starts an empty map, and then saves the result back
 * under the same name.
 */
package com.fenviro.mohamedfouad;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file that is no longer current (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH): marks the entry downloaded in that file's map and saves it,
 * then broadcasts SAVED, or ERROR, with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
	static final String ACTION_SET_DOWNLOADED = AudioCacheSaver.PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
			return;
		String filename = intent.getStringExtra(AudioCacheSaver.PREFIX + "extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(AudioCacheSaver.PREFIX + "extra.KEY");
		String path = intent.getStringExtra(AudioCacheSaver.PREFIX + "extra.PATH");
		String result = "SAVED";
		try
		{
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null)
			{
				try
				{
					// A map loaded here is not registered, so only the file records the change.
					map = AudioCacheLoader.load(this, filename);
				}
				catch (FileNotFoundException e)
				{
					map = new AudioCacheMap(null);
				}
			}
			// Only the last name of the path is kept, because getPath later joins it to the map's
			// own folder.
			map.setFilename(key, new File(path).getName());
			map.setPersistent(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.save(this, filename, map);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}
		// The request intent itself is echoed, so receivers get the file name, key and path back.
		AudioCacheSaver.broadcast(this, AudioCacheSaver.PREFIX + "AudioCacheUpdater.broadcast." + result, intent);
	}
}
