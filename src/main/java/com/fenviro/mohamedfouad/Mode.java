/*
 * Two values. PodcastPreferences stores them by name and falls back to STREAM.
 */
package com.fenviro.mohamedfouad;

/**
 * How the player gets a remote track: streamed, or played from the download cache.
 */
public enum Mode
{
	STREAM,
	DOWNLOAD
}
