/*
 * Persists a cache map: it looks the map up in AudioCacheService by file name, writes it in
 * AudioCacheMap's binary layout to a private app file and reports the outcome by local broadcast.
 * Its save and broadcast helpers are also used by the loader and the updater.
 */
package com.fenviro.mohamedfouad;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to that file of the app's
 * files, and broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService
{
	/**
	 * Prefix shared by the cache workers' actions and extras; receivers must build their names
	 * from the same prefix.
	 */
	static final String PREFIX = "com.example.audioapp.";
	static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		// With no registered map, ERROR is reported and no file is written.
		if (map != null)
		{
			try
			{
				save(this, filename, map);
				result = "SAVED";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		broadcast(this, PREFIX + "AudioCacheSaver.broadcast." + result, new Intent().putExtra(EXTRA_FILENAME, filename));
	}

	static void save(Context context, String filename, AudioCacheMap map) throws IOException
	{
		// MODE_PRIVATE replaces the file rather than appending, so every save holds exactly one
		// map.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
			context.openFileOutput(filename, Context.MODE_PRIVATE))))
		{
			map.write(out);
		}
	}

	/**
	 * Sends extras under action as a local broadcast in the default category.
	 */
	static void broadcast(Context context, String action, Intent extras)
	{
		// Copying the extras into a new intent leaves the caller's intent untouched.
		Intent intent = new Intent(extras).setAction(action).addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
