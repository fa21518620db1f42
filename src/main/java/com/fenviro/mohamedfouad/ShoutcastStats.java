/*
 * Turns a status page into counts and a song title by deleting every tag, splitting the remaining
 * text on commas and reading the first six fields as integers. A short or non-numeric page yields
 * null, while empty() always hands out one shared instance of zeros and an empty song.
 */
package com.fenviro.mohamedfouad;

/**
 * A stream server's status as its status page (7.html) gives it: "current listeners, status, peak
 * listeners, max listeners, unique listeners, bitrate, current song" in the page's body.
 */
public class ShoutcastStats
{
	private static final ShoutcastStats EMPTY = new ShoutcastStats();

	public int currentListeners;
	/** 1 while the source is on air, 0 when it is not. */
	public int status;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private String currentSong = "";

	public static ShoutcastStats empty()
	{
		return EMPTY;
	}

	public String getCurrentSong()
	{
		return currentSong;
	}

	/**
	 * The stats in a status page, or null when the page does not hold them.
	 */
	static ShoutcastStats parse(String html)
	{
		if (html == null)
			return null;
		// Keeps only the text between tags, e.g. "<body>3,1,10,100,2,128,Song</body>" becomes
		// "3,1,10,100,2,128,Song".
		String text = html.replaceAll("(?s)<[^>]*>", "").trim();
		// A limit of seven keeps commas inside the title, so "3,1,10,100,2,128,A, B" yields the
		// song "A, B".
		String[] fields = text.split(",", 7);
		// Six numbers are required; only the song may be missing.
		if (fields.length < 6)
			return null;
		ShoutcastStats stats = new ShoutcastStats();
		try
		{
			stats.currentListeners = Integer.parseInt(fields[0].trim());
			stats.status = Integer.parseInt(fields[1].trim());
			stats.peakListeners = Integer.parseInt(fields[2].trim());
			stats.maxListeners = Integer.parseInt(fields[3].trim());
			stats.uniqueListeners = Integer.parseInt(fields[4].trim());
			stats.bitrate = Integer.parseInt(fields[5].trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		stats.currentSong = fields.length > 6 ? fields[6].trim() : "";
		return stats;
	}
}
