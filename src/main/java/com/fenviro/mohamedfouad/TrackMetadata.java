/*
 * A plain field holder; every tag starts empty, so readers need no null check.
 */
package com.fenviro.mohamedfouad;

/**
 * The tags read from a track; a missing tag is an empty string.
 */
public class TrackMetadata
{
	public String title = "";
	public String artist = "";
	public String album = "";
	public String year = "";
}
