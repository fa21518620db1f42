/*
 * Tests the playlist manager by calling onHandleIntent directly and checking the local broadcasts
 * it sends and the static current playlist. setUp resets static state, registers one recorder for
 * the five broadcast actions and only then builds the service, so every broadcast lands in
 * broadcasts in the order it was sent. The helpers handle and expand each send one intent, then
 * idle the main looper so queued broadcasts arrive before any assertion. The tests cover expanding
 * with a save, loading fresh, stale, missing or malformed files, a player waiting for its list,
 * and the error broadcasts.
 */
package com.fenviro.mohamedfouad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	private static final String ACTION = "com.fenviro.mohamedfouad.Audio508951.PlaylistManager.action.";
	private static final String BROADCAST = "com.fenviro.mohamedfouad.Audio508951.PlaylistManager.broadcast.";
	private static final String EXTRA = "com.fenviro.mohamedfouad.PlaylistManager.extra.";
	/**
	 * Name of the file in the service's private files folder, which getFileStreamPath resolves for
	 * the tests that read or overwrite it.
	 */
	private static final String FILE = "Audio508951_playlist.json";

	private List<Intent> broadcasts;
	private Audio508951_PlaylistManager manager;

	@Before
	public void setUp()
	{
		// Must come before recordBroadcasts: it clears the shared LocalBroadcastManager instance,
		// and a receiver registered on the old instance would record nothing.
		new Services();
		List<String> actions = new ArrayList<>();
		for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			actions.add(BROADCAST + action);
		broadcasts = Services.recordBroadcasts(actions.toArray(new String[0]));
		// The service is created but never started, so each onHandleIntent call below runs
		// synchronously on the test thread.
		manager = Robolectric.buildIntentService(Audio508951_PlaylistManager.class).create().get();
	}

	/**
	 * Returns the most recent broadcast, so the intent must cause at least one; otherwise get(-1)
	 * throws IndexOutOfBoundsException.
	 */
	private Intent handle(String action, String filename)
	{
		Intent intent = new Intent(ACTION + action).putExtra(EXTRA + "FILENAME", filename);
		manager.onHandleIntent(intent);
		// LocalBroadcastManager delivers through the main looper, so without this the receiver
		// would not have run yet.
		Services.idle();
		return broadcasts.get(broadcasts.size() - 1);
	}

	private void expand()
	{
		// An empty playlist with this id is made current so that EXPAND fills it from the four
		// resource arrays given below.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio508951/list", "List");
		Audio508951_PlaylistManager.setCurrentPlaylist(builder.build());
		// SAVE_AFTER_EXPANDING makes one intent produce both PLAYLIST_EXPANDED and PLAYLIST_SAVED,
		// which the first test expects at indexes 0 and 1.
		Intent intent = new Intent(ACTION + "EXPAND").putExtra(EXTRA + "FILENAME", FILE)
			.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
			.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio508951_track_files)
			.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio508951_track_titles)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio508951_track_descriptions)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio508951_track_types);
		manager.onHandleIntent(intent);
		Services.idle();
	}

	@Test
	public void expandSavesAFileThatLoadsFreshWithTheSameTracks()
	{
		expand();
		assertEquals(BROADCAST + "PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		assertEquals("Audio508951/list", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(BROADCAST + "PLAYLIST_SAVED", broadcasts.get(1).getAction());

		// With the current playlist cleared, the checks after LOAD can only pass on what was read
		// back from the file.
		Audio508951_PlaylistManager.setCurrentPlaylist(null);
		Intent loaded = handle("LOAD", FILE);
		assertEquals(BROADCAST + "PLAYLIST_LOADED", loaded.getAction());
		assertEquals(PlaylistStatus.FRESH, Audio508951_PlaylistManager.getStatus(manager));
		Playlist playlist = Audio508951_PlaylistManager.getCurrentPlaylist();
		assertEquals(4, playlist.size());
		assertEquals("Evening Walk", playlist.getItem(1).title);
		assertEquals(AudioItem.Type.LIVE, playlist.getItem(3).type);
		// The expected folder equals the part of the playlist id before the slash.
		assertEquals("Audio508951", playlist.folder);
	}

	@Test
	public void aFileOlderThanADayIsStale() throws Exception
	{
		expand();
		File file = manager.getFileStreamPath(FILE);
		// Sets the saved time to now minus 90,000,000 ms (25 hours), so against a MAX_AGE of
		// 86,400,000 ms (24 hours) the file is an hour too old; the pattern expects "timestamp":
		// followed directly by digits, and only the first match is replaced.
		String json = new String(Files.readAllBytes(file.toPath())).replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + (System.currentTimeMillis() - 90000000L));
		Files.write(file.toPath(), json.getBytes());
		Intent intent = new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
		manager.onHandleIntent(intent);
		Services.idle();
		Intent notLoaded = broadcasts.get(broadcasts.size() - 1);
		assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", notLoaded.getAction());
		assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void aMissingFileIsNotFoundAndOneThatIsNoPlaylistIsAnError() throws Exception
	{
		Intent notLoaded = handle("LOAD", "missing.json");
		assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", notLoaded.getAction());
		assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));
		assertNull(Audio508951_PlaylistManager.getCurrentPlaylist());

		// The file now exists but is not a playlist, so loading it must fail with ERROR_LOADING
		// rather than NOT_FOUND, and the loading flag must be cleared afterwards.
		Files.write(manager.getFileStreamPath(FILE).toPath(), "no playlist".getBytes());
		notLoaded = handle("LOAD", FILE);
		assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", notLoaded.getAction());
		assertEquals("ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));
		assertFalse(Audio508951_PlaylistManager.isLoading(manager));
	}

	@Test
	public void aTrackThatWaitsForItsListPlaysFromTheExpandedList()
	{
		// Gives every data source a 1000 ms duration and no preparation delay, so
		// ShadowMediaPlayer can prepare any track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		AudioService player = Robolectric.buildService(AudioService.class).create().get();
		// Asks for track 1 of a list that has not been expanded yet; only the later expand can
		// give the player "Evening Walk" to play.
		player.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio508951/list")
			.putExtra(AudioService.EXTRA_TRACK_INDEX, 1), 0, 1);
		expand();
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		assertEquals("Evening Walk", player.getPlaylist().getItem(player.getPlaylist().getCurrentIndex()).title);
	}

	@Test
	public void loadWithAnEmptyNameAndSaveWithoutAPlaylistAreErrors()
	{
		// An empty file name produces the general ERROR broadcast instead of PLAYLIST_NOT_LOADED.
		Intent error = handle("LOAD", "");
		assertEquals(BROADCAST + "ERROR", error.getAction());
		assertEquals("ERROR_LOADING", error.getStringExtra(EXTRA + "STATUS"));

		// Services cleared the current playlist in setUp, so SAVE has nothing to write: it must
		// report ERROR_SAVING and leave no file behind.
		error = handle("SAVE", FILE);
		assertEquals(BROADCAST + "ERROR", error.getAction());
		assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
		assertTrue(!manager.getFileStreamPath(FILE).exists());
	}
}
