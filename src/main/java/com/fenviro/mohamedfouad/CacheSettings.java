/*
 * Static helpers only. Downloads are switched through a shared volatile flag, and both the storage
 * check and the cache path are read from external storage on every call.
 */
package com.fenviro.mohamedfouad;

import android.os.Environment;

import java.io.File;

/**
 * Where the audio cache keeps its files, and whether it may download.
 */
final class CacheSettings
{
	/**
	 * This is volatile so that a change made on one thread is seen by other threads without
	 * locking.
	 */
	static volatile boolean downloadEnabled = true;

	private CacheSettings()
	{
	}

	static boolean isStorageAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	static boolean isDownloadEnabled()
	{
		return downloadEnabled;
	}

	static String getCacheDirectory()
	{
		// A fixed path below the external storage root, rebuilt on every call; nothing here
		// creates the folder.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.fenviro.mohamedfouad/files/audio_cache").getPath();
	}
}
