/*
 * Receives the tags read for one item and shows them in Audio508951's track info dialog, mixing
 * the item's own text with the tag data.
 */
package com.fenviro.mohamedfouad;

final class Audio508951_TrackInfoCallback implements TrackInfoCallback {

	Audio508951_TrackInfoCallback(final Audio508951 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Swaps dialog 3 for dialog 2; title and description always come from the item, the other
	 * fields from the metadata.
	 */
	@Override
	public final void onTrackInfo(final TrackMetadata trackMetadata) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// Tag fields are copied straight from the metadata, so a tag the metadata holds as null
		// reaches the field as null.
		if (trackMetadata != null) {
			audio.trackInfoArtist = trackMetadata.artist;
			audio.trackInfoAlbum = trackMetadata.album;
			audio.trackInfoYear = trackMetadata.year;
		} else {
			// Null metadata blanks these fields so nothing is left over from the previously shown
			// track.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Shoutcast text is always blank on this path, since only file tags are read.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}

	final Audio508951 audio;
	final AudioItem item;
}
