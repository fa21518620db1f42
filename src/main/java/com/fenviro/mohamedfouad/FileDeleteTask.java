/*
 * Runs File.delete on each path in the background and delivers the combined result on the main
 * thread.
 */
package com.fenviro.mohamedfouad;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its listener whether every one was deleted.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	interface DeleteListener
	{
		void onDeleted(boolean success);
	}

	private final DeleteListener listener;

	FileDeleteTask(DeleteListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = true;
		for (String path : paths)
			success &= new File(path).delete();
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		// The listener may be null, in which case the result is dropped.
		if (listener != null)
			listener.onDeleted(success);
	}
}
