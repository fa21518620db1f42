/*
 * Restores a saved cache map from the app's private files on the service's worker thread, hands it
 * to AudioCacheService and tells local listeners how the load went. Intents are handled one at a
 * time, so the file read never blocks the main thread, and the result is carried in the action
 * name.
 */
package com.fenviro.mohamedfouad;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map stored in FILENAME, registers it with AudioCacheService under that name and
 * broadcasts LOADED; FILE_NOT_FOUND or ERROR when it cannot. Every broadcast carries the file name
 * and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService
{
	static final String EXTRA_MERGE_AND_DELETE = AudioCacheSaver.PREFIX + "extra.MERGE_AND_DELETE";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent is dropped without any broadcast.
		if (intent == null)
			return;
		String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
		String result;
		try
		{
			AudioCacheService.registerMap(filename, load(this, filename));
			result = "LOADED";
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException | RuntimeException e)
		{
			// IO failures and runtime failures alike end in ERROR; only a missing file gets its
			// own result.
			e.printStackTrace();
			result = "ERROR";
		}
		// MERGE_AND_DELETE defaults to false and is echoed back unchanged, leaving the receiver to
		// act on it.
		Intent extras = new Intent().putExtra(AudioCacheSaver.EXTRA_FILENAME, filename)
			.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		AudioCacheSaver.broadcast(this, AudioCacheSaver.PREFIX + "AudioCacheLoader.broadcast." + result, extras);
	}

	static AudioCacheMap load(Context context, String filename) throws IOException
	{
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
		{
			return AudioCacheMap.read(in);
		}
	}
}
