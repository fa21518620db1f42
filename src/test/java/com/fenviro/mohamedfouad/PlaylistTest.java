/*
 * Checks how Playlist moves its cursor: what next and previous do at either end of a three-track
 * list under each repeat mode, when ONE_TRACK repeats, and that shuffling visits tracks in
 * shuffleOrder. Each test builds its own playlist with threeTracks, so no state is shared between
 * tests.
 */
package com.fenviro.mohamedfouad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private static Playlist threeTracks(Playlist.RepeatMode repeat)
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio/list", "List");
		// Passes null for the last two arrays, which these tests rely on setTracks accepting.
		builder.setTracks(new String[]{"a.mp3", "b.mp3", "c.mp3"}, new String[]{"A", "B", "C"}, null, null);
		builder.repeatMode = repeat;
		return builder.build();
	}

	@Test
	public void atTheEndsTheCursorStaysUnlessAllTracksRepeat()
	{
		Playlist playlist = threeTracks(Playlist.RepeatMode.OFF);
		playlist.setCurrentIndex(2);
		// With OFF, next returns false at the last index for both reasons and leaves the index at
		// 2.
		assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.setCurrentIndex(0);
		assertFalse(playlist.previous());
		assertEquals(0, playlist.getCurrentIndex());

		// Repeat mode can be changed after build; with ALL_TRACKS, previous wraps from 0 to 2 and
		// next wraps from 2 back to 0.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void oneTrackRepeatsOnlyWhenTheTrackEnds()
	{
		Playlist playlist = threeTracks(Playlist.RepeatMode.ONE_TRACK);
		playlist.setCurrentIndex(1);
		// ONE_TRACK keeps index 1 only when the track ended; a manual next still moves on to 2.
		assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleVisitsEveryTrackOnceInItsOrder()
	{
		Playlist playlist = threeTracks(Playlist.RepeatMode.OFF);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		// The loop collects the index after each successful next, so the test expects the first
		// next to land on the first entry of shuffleOrder.
		List<Integer> order = new ArrayList<>(playlist.shuffleOrder);
		List<Integer> visited = new ArrayList<>();
		while (playlist.next(Playlist.AdvanceReason.MANUAL))
			visited.add(playlist.getCurrentIndex());
		assertEquals(order, visited);
		// After sorting, the visited list must be exactly 0, 1, 2, which proves each track was
		// visited once.
		Collections.sort(visited);
		assertEquals(Arrays.asList(0, 1, 2), visited);
	}
}
