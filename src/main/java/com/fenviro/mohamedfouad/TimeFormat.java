/*
 * Integer division drops any part below a second.
 */
package com.fenviro.mohamedfouad;

import java.util.Locale;

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from one hour on. Negative times show as 0:00.
 */
final class TimeFormat
{
	private TimeFormat()
	{
	}

	static String format(int millis)
	{
		// For example, 3,725,000 ms gives 1 hour, 2 minutes and 5 seconds, "1:02:05"; 59,999 ms
		// gives "0:59".
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
