/*
 * Error path for a track info lookup; the screen serves both as the owner of the dialog and as the
 * toast's context.
 */
package com.fenviro.mohamedfouad;

import android.widget.Toast;

final class Audio508951_TrackInfoErrorRunnable implements Runnable {

	Audio508951_TrackInfoErrorRunnable(final Audio508951 audio) {
		this.audio = audio;
	}

	/**
	 * Closes dialog 3 and shows a long toast that track info could not be fetched.
	 */
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio508951 audio;
}
