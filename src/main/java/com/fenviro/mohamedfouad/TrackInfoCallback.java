/*
 * Lets the code that reads a track hand its tags back through one method.
 */
package com.fenviro.mohamedfouad;

/**
 * Receives the metadata read for a track, or null when none could be read.
 */
interface TrackInfoCallback
{
	void onTrackInfo(TrackMetadata trackMetadata);
}
