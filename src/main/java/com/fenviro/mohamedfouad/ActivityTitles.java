/*
 * Maps a screen index to its title from a string array resource, with the app name as the
 * fallback.
 */
package com.fenviro.mohamedfouad;

import android.content.Context;

/**
 * Titles of the app's screens, in the order of R.array.activity_000_classes.
 */
final class ActivityTitles
{
	private ActivityTitles()
	{
	}

	/**
	 * The title at index, or the app's name for an index that names no screen.
	 */
	static String getTitle(Context context, int index)
	{
		String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
		// Negative indexes and indexes past the end, such as 5 for a five-title array, fall
		// through to the app name.
		if (index >= 0 && index < titles.length)
			return titles[index];
		return context.getString(R.string.app_name);
	}
}
