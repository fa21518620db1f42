/*
 * Fills Audio508951's track info fields from a playlist item alone, with no tag data, and swaps
 * dialog 3 for dialog 2.
 */
package com.fenviro.mohamedfouad;

final class Audio508951_ItemInfoRunnable implements Runnable {

	Audio508951_ItemInfoRunnable(final Audio508951 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Shows dialog 2 with only the item's title and description; unlike
	 * Audio508951_TrackInfoCallback, the dialog is prepared before the fields are set.
	 */
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		// Blank strings clear whatever a previous track left in the fields that this path has no
		// data for.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio508951 audio;
	final AudioItem item;
}
