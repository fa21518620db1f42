/*
 * Drives playback through the screen and checks both the views and AudioService. setUp gives the
 * file track and the remote episode, entries 1 and 2 of the track files array, a 60-second length
 * so ShadowMediaPlayer can prepare them. It then starts the screen and lays out the list so there
 * are rows to click. After each action, runAll finishes the queued work before anything is
 * checked.
 */
package com.fenviro.mohamedfouad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;


@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	private Services services;
	private AudioService service;
	private ActivityController<Audio508951> controller;
	private Audio508951 activity;
	private RecyclerView list;

	@Before
	public void setUp()
	{
		// the device holds the file track and the remote episode, a minute each
		String[] files = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Audio508951_track_files);
		// 60000 ms is the maximum the seek bar is later expected to show.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[1]), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[2]), new ShadowMediaPlayer.MediaInfo(60000, 0));
		services = new Services();
		controller = services.startScreen(null);
		service = services.player;
		showList();
	}

	private void showList()
	{
		activity = controller.get();
		list = (RecyclerView)activity.findViewById(R.id.recycler);
		// Without a measure and layout pass, the list holds no child rows to click.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
		services.runAll();
	}

	private String title()
	{
		return ((TextView)activity.findViewById(R.id.track_title)).getText().toString();
	}

	@Test
	public void playPauseNextRepeatAndStopFollowTheService()
	{
		// Row 1 is the file track, shown as "Evening Walk".
		list.getChildAt(1).performClick();
		services.runAll();
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Evening Walk", title());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(60000, ((android.widget.SeekBar)activity.findViewById(R.id.seekbar)).getMax());
		// Entries 16 and 17 are offered on the playing row, and row 0 lacks 17.
		assertNotNull(Services.offered(Services.rowMenu(activity, 1), 16));
		assertNotNull(Services.offered(Services.rowMenu(activity, 1), 17));
		assertNull(Services.offered(Services.rowMenu(activity, 0), 17));

		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		View time = activity.findViewById(R.id.time_current);
		// While paused, the elapsed time blinks: hidden after 500 ms, shown again after another
		// 500.
		ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(View.INVISIBLE, time.getVisibility());
		ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, time.getVisibility());

		click(R.id.next);
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		assertEquals("Morning Talk", title());

		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		// Ends the track by hand; with ONE_TRACK, the same index 2 plays again.
		service.onCompletion(null);
		services.runAll();
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());

		activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.stop));
		services.runAll();
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertEquals("No track", title());
		// 0:00 is what TimeFormat gives for zero milliseconds.
		assertEquals("0:00", ((TextView)activity.findViewById(R.id.time_current)).getText().toString());
	}

	@Test
	public void shuffleKeepsOneOrderOnTheScreenAndInTheService()
	{
		list.getChildAt(1).performClick();
		services.runAll();
		click(R.id.indicator_shuffle);
		Playlist screen = ((PlaylistAdapter)list.getAdapter()).playlist;
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		// The screen and the service share one shuffle order, compared element by element.
		assertEquals(screen.shuffleOrder, service.getPlaylist().shuffleOrder);
		click(R.id.next);
		int position = service.getPlaylist().shuffleOrder.indexOf(1);
		// Next should go to the entry after row 1 in the shuffle order, unless row 1 came last of
		// the four.
		if (position + 1 < 4)
			assertEquals((int)service.getPlaylist().shuffleOrder.get(position + 1), service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void withTheServiceOnAnotherPlaylistNextOnlyMovesTheListCursor()
	{
		// The service is given a playlist other than the one the screen shows.
		Playlist other = new Playlist.PlaylistBuilder("Other/list", "Other").build();
		service.setPlaylist(other);
		Playlist screen = ((PlaylistAdapter)list.getAdapter()).playlist;
		int before = screen.getCurrentIndex();
		// No runAll here: the cursor moves at once, and no service start is queued.
		activity.findViewById(R.id.next).performClick();
		assertEquals(before + 1, screen.getCurrentIndex());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertFalse(service.isPlaying());
	}

	@Test
	public void theAutoPlayTrackExtraPlaysThatTrackOnceTheServiceIsBound()
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// The extra names the track index to play, here the episode at 2.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Audio508951.class).putExtra("AutoPlayTrack", 2);
		Audio508951 started = services.startScreen(intent).get();
		// The check comes straight after start, so the track played as soon as the service was
		// bound, with no click.
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		assertEquals("Morning Talk", ((TextView)started.findViewById(R.id.track_title)).getText().toString());
	}

	private void leave()
	{
		controller.pause().stop().destroy();
		services.runAll();
	}

	private void startAgain()
	{
		controller = services.startScreen(null);
		showList();
	}

	@Test
	public void refreshKeepsThePlayingTrackWhereTheRebuiltListHasIt() throws Exception
	{
		// the saved list lacks the first track, so the file track is its row 0
		leave();
		File file = activity.getFileStreamPath("Audio508951_playlist.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath())));
		// Dropping the first item from the saved JSON shifts every track up one row.
		json.getJSONArray("items").remove(0);
		Files.write(file.toPath(), json.toString().getBytes());
		startAgain();
		list.getChildAt(0).performClick();
		services.runAll();
		assertEquals("Evening Walk", title());

		activity.onOptionsItemSelected(((android.support.v7.widget.Toolbar)activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
		services.runAll();
		// Refresh restores the first track at row 0, so the playing track moves to index 1 and the
		// service keeps playing it. Next then follows the rebuilt order to "Morning Talk".
		assertEquals(1, ((PlaylistAdapter)list.getAdapter()).playlist.getCurrentIndex());
		assertEquals("Evening Walk", service.getCurrentItem().title);
		click(R.id.next);
		assertEquals("Morning Talk", title());
	}

	@Test
	public void comingBackAfterTheServiceMovedOnShowsItsCurrentTrack()
	{
		// Every source, the live stream included, reports one minute.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// the list the service holds was loaded from the saved file, as the screen will load it
		leave();
		startAgain();
		// Row 2 is the episode.
		list.getChildAt(2).performClick();
		services.runAll();
		// Paused and stopped but not destroyed, so the same controller can restart it.
		controller.pause().stop();
		services.runAll();
		// the episode ends while the screen is away: the live stream plays
		service.onCompletion(null);
		services.runAll();
		controller.restart().resume();
		services.runAll();
		// On return, the list cursor has followed the service to index 3, the live stream.
		assertEquals(3, ((PlaylistAdapter)list.getAdapter()).playlist.getCurrentIndex());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		String shared = shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		// The share text starts with the station name, so it describes the live stream now
		// playing.
		assertTrue(shared, shared.startsWith("Listening to Example Radio"));
	}
}
