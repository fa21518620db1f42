/*
 * A single static reader over the preferences file named after AudioActivity, using the key
 * PLAYER_MODE.
 */
package com.fenviro.mohamedfouad;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Player settings shared by the audio screens.
 */
final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	/**
	 * The stored player mode, STREAM when none is stored or the stored name is unknown.
	 */
	static Mode getPlayerMode(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("com.fenviro.mohamedfouad.AudioActivity", Context.MODE_PRIVATE);
		try
		{
			// valueOf is case-sensitive, so a stored "download" in lower case is not a Mode name
			// and falls back to STREAM through the catch.
			return Mode.valueOf(prefs.getString("PLAYER_MODE", Mode.STREAM.name()));
		}
		catch (IllegalArgumentException e)
		{
			return Mode.STREAM;
		}
	}
}
