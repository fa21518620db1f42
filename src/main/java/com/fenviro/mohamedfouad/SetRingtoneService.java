/*
 * onHandleIntent runs on IntentService's worker thread, one intent at a time. From API 29 on, it
 * has the media store create an entry in the sound's relative folder and writes the track into it.
 * Before API 29, it copies the file into the public folder itself and inserts a row pointing at
 * that path. Either way, the returned content Uri becomes the default for the type, and the
 * outcome is sent through LocalBroadcastManager, so only this app's receivers hear it.
 */
package com.fenviro.mohamedfouad;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm (RINGTONE_TYPE, a RingtoneManager
 * type): copies it to the shared folder of that kind of sound, registers the copy as such a sound
 * and sets it as the default, then broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.fenviro.mohamedfouad.SetRingtoneService.";
	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String BROADCAST_ERROR = PREFIX + "ERROR";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent is ignored and nothing is broadcast.
		if (intent == null)
			return;
		// A missing item ends in a NullPointerException inside the try, so it is reported as ERROR
		// like any other failure.
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// TYPE_RINGTONE when the extra is absent; the type is echoed in the result broadcast.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent result = new Intent(BROADCAST_RINGTONE_SET);
		try
		{
			// API 29 is Android 10, where shared media is written through the media store rather
			// than by file path.
			Uri sound = Build.VERSION.SDK_INT >= 29 ? insertSound(item, folder, type) : register(copyToSharedStorage(item, folder, type), item, type);
			// Writes a system setting. A SecurityException from it is a RuntimeException and is
			// reported as ERROR.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
		}
		catch (IOException | RuntimeException e)
		{
			// The message is null for an exception created without one.
			result = new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
		}
		// Every category of an intent must appear in a receiver's filter, so receivers must
		// declare CATEGORY_DEFAULT to match.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_RINGTONE_TYPE, type);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private static String directory(int type)
	{
		// Alarm and notification map to their own folders; any other type goes to Ringtones.
		return type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
			: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
	}

	private static String fileName(AudioItem item)
	{
		// Drops any query or fragment, then takes the last path segment: "a/b.mp3?x=1#t" gives
		// "b.mp3".
		return new File(item.uri.replaceFirst("[?#].*$", "")).getName();
	}

	/**
	 * Android 10 on: the media store makes the file in the shared folder of that kind of sound, and
	 * the track is copied into it.
	 */
	private Uri insertSound(AudioItem item, String folder, int type) throws IOException
	{
		ContentValues values = soundValues(item, fileName(item), type);
		// DISPLAY_NAME is the name of the file the store creates, and RELATIVE_PATH puts it in the
		// standard folder for the type.
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName(item));
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory(type));
		// insert returns null when the store refuses the row; that case becomes an IOException
		// naming the file.
		Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (sound == null)
			throw new IOException(getString(R.string.unable_to_register_sound, fileName(item)));
		// openOutputStream writes into the file the store created. Both streams are closed before
		// the Uri is returned.
		try (InputStream in = open(item, folder); OutputStream out = getContentResolver().openOutputStream(sound))
		{
			copy(in, out);
		}
		return sound;
	}

	private File copyToSharedStorage(AudioItem item, String folder, int type) throws IOException
	{
		// FileOutputStream overwrites any existing file of the same name in that folder.
		File target = new File(Environment.getExternalStoragePublicDirectory(directory(type)), fileName(item));
		// Creates the folder when it is missing; fails only when it neither exists nor can be
		// made.
		if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs())
			throw new IOException(getString(R.string.unable_to_create_folder, target.getParent()));
		try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(target))
		{
			copy(in, out);
		}
		return target;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[16384];
		int read;
		// Copies until the end of the stream. Neither stream is closed here; the callers'
		// try-with-resources does that.
		while ((read = in.read(buffer)) != -1)
			out.write(buffer, 0, read);
	}

	private InputStream open(AudioItem item, String folder) throws IOException
	{
		// Assets are opened relative to the playlist folder when one is given: folder "show" and
		// uri "a.mp3" open "show/a.mp3".
		if (item.isAsset())
			return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
		if (item.isRemote())
			return new URL(item.uri).openStream();
		// Anything else is taken as a file path on the device.
		return new FileInputStream(item.uri);
	}

	private ContentValues soundValues(AudioItem item, String name, int type)
	{
		ContentValues values = new ContentValues();
		// Falls back to the file name when the track has no title.
		values.put(MediaStore.MediaColumns.TITLE, item.title == null || item.title.isEmpty() ? name : item.title);
		// For each of the three known types exactly one flag is true; any other type leaves all
		// three false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		// IS_MUSIC false keeps the copy out of music listings.
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		return values;
	}

	/**
	 * Before Android 10: registers the copy with the media store as a sound of the given kind only.
	 */
	private Uri register(File copy, AudioItem item, int type) throws IOException
	{
		ContentValues values = soundValues(item, copy.getName(), type);
		// DATA gives the store the file's path, which ties the new row to the copied file.
		values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
		values.put(MediaStore.MediaColumns.SIZE, copy.length());
		// getContentUriForPath chooses the internal or external audio table from the path.
		Uri sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), values);
		if (sound == null)
			throw new IOException(getString(R.string.unable_to_register_sound, copy.getName()));
		return sound;
	}
}
