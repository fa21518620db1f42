/*
 * Relays one item's stream lookup back to Audio508951: loaded stats open the track info, and some
 * result states keep the returned page html.
 */
package com.fenviro.mohamedfouad;

/**
 * Passes stream metadata results for one item back to Audio508951.
 */
final class Audio508951_StreamInfoListener implements StreamMetadataTask.Listener {

	Audio508951_StreamInfoListener(final Audio508951 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onStatsLoaded(final ShoutcastStats stats) {
		// The item passed at construction goes along, so the info shown belongs to the track that
		// started the lookup.
		audio.showTrackInfo(item, stats);
	}

	@Override
	public final void onResult(final String html, final int state) {
		// only these result codes keep the returned html
		switch (state) {
			// Only states -3 and -1 keep the html in lastBadHtml; any other state drops it.
			case -3:
			case -1:
				audio.lastBadHtml = html;
				break;
			default:
		}
	}

	final Audio508951 audio;
	final AudioItem item;
}
