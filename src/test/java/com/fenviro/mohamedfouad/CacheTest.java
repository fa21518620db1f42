/*
 * Exercises the download cache against a local HTTP server bound to a free port. The server
 * answers any path with zero bytes: 1000 of them, or 3 MiB for paths under /slow. The slow body
 * goes out in two parts, the second held until sendTheRest opens, so a download can be caught
 * midway. AsyncTask work runs inline, and every cache broadcast plus the downloader's CANCELLED is
 * recorded in order. Tests act through row context menu entries, the cache service's intents, or a
 * FileDownloader driven by hand.
 */
package com.fenviro.mohamedfouad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
	/**
	 * Prefixes of the cache's broadcast actions, its command actions and its extra names; events()
	 * keeps only what follows the last dot.
	 */
	private static final String CACHE = "com.example.audioapp.AudioCache.broadcast.";
	private static final String CACHE_ACTION = "com.example.audioapp.AudioCache.action.";
	private static final String EXTRA = "com.example.audioapp.extra.";

	private Services services;
	private AudioService player;
	private AudioCacheService cache;
	private ActivityController<Audio508951> controller;
	private Audio508951 activity;
	private Playlist playlist;
	private HttpServer server;
	private String base;
	private List<Intent> broadcasts;
	/**
	 * firstPartSent opens once the slow body's first part is out; sendTheRest lets the handler
	 * send the remainder.
	 */
	private final CountDownLatch firstPartSent = new CountDownLatch(1);
	private final CountDownLatch sendTheRest = new CountDownLatch(1);

	@Before
	public void setUp() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Runnable::run makes each AsyncTask run at once, on the thread that executes it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean slow = path.startsWith("/slow");
			byte[] body = new byte[slow ? 3 * 1024 * 1024 : 1000];
			// Paths ending in .html are labelled text/html, which
			// aServerAnsweringHtmlGivesAnErrorAndNoFile expects to end in ERROR.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				if (slow)
				{
					// 2,097,153 of the 3,145,728 bytes go out and are flushed before firstPartSent
					// opens.
					out.write(body, 0, 2 * 1024 * 1024 + 1);
					out.flush();
					firstPartSent.countDown();
					// Waits ten seconds at most, so a run that never releases the latch cannot
					// hold the handler thread for good.
					sendTheRest.await(10, TimeUnit.SECONDS);
					out.write(body, 2 * 1024 * 1024 + 1, body.length - 2 * 1024 * 1024 - 1);
				}
				else
					out.write(body);
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag that await cleared when it threw.
				Thread.currentThread().interrupt();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

		services = new Services();
		controller = services.startScreen(null);
		activity = controller.get();
		player = services.player;
		cache = services.cache;
		playlist = ((PlaylistAdapter)((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter()).playlist;
		List<String> actions = new ArrayList<>();
		for (String event : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"})
			actions.add(CACHE + event);
		actions.add("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
		broadcasts = Services.recordBroadcasts(actions.toArray(new String[0]));
	}

	/**
	 * The last part of each broadcast action so far, such as DOWNLOADED.
	 */
	private List<String> events()
	{
		List<String> events = new ArrayList<>();
		// For example, "...AudioCache.broadcast.DOWNLOADED" becomes "DOWNLOADED".
		for (Intent intent : broadcasts)
			events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		return events;
	}

	@After
	public void tearDown()
	{
		// Releases any slow response still waiting before the server is stopped.
		sendTheRest.countDown();
		server.stop(0);
	}

	private void rowAction(int group, int row)
	{
		// group is the context menu entry chosen on row; runAll then finishes the work that choice
		// queued.
		Services.chooseRowAction(activity, group, row);
		services.runAll();
	}

	@Test
	public void aRemoteRowOffersItsDownloadThenItsDeletion()
	{
		String uri = base + "two.mp3";
		// Row 2 now points at the local server, so its download really runs.
		playlist.getItem(2).uri = uri;
		Menu menu = Services.rowMenu(activity, 2);
		// Before caching, the row offers 11 (download and play) and 12 (download), but not 19
		// (delete).
		assertNotNull(Services.offered(menu, 11));
		assertNull(Services.offered(menu, 19));
		activity.onContextItemSelected(Services.offered(menu, 12));
		services.runAll();
		assertTrue(events().contains("DOWNLOADED"));
		File two = new File(cache.getPath(uri));
		// 1000 bytes is the size of the server's ordinary body.
		assertEquals(1000, two.length());
		assertTrue(cache.isStored(uri));

		// Once the track is stored, 12 is no longer offered, and 19 removes both the file and the
		// record.
		assertNull(Services.offered(Services.rowMenu(activity, 2), 12));
		rowAction(19, 2);
		assertTrue(events().contains("DELETED"));
		assertFalse(two.exists());
		assertFalse(cache.isStored(uri));
	}

	@Test
	public void downloadAndPlayPlaysTheCachedFile()
	{
		// Every data source reports a one-second length with no preparation delay, so the cached
		// file can start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		playlist.getItem(2).uri = base + "two.mp3";
		rowAction(11, 2);
		assertTrue(events().contains("DOWNLOADED"));
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		assertEquals(2, player.getPlaylist().getCurrentIndex());
		// Not streaming means the player took the stored file rather than the URL.
		assertFalse(player.isStreaming());
	}

	@Test
	public void aServerAnsweringHtmlGivesAnErrorAndNoFile()
	{
		playlist.getItem(2).uri = base + "page.html";
		rowAction(12, 2);
		assertTrue(events().contains("ERROR"));
		assertFalse(events().contains("DOWNLOADED"));
		assertEquals(CacheItem.CacheState.ERROR, cache.getItem(base + "page.html").state);
		// No file exists under the name the current map derives for that URI.
		assertFalse(new File(cache.getCachePath(cache.currentMap.createFilename(base + "page.html"))).exists());
	}

	/**
	 * Asks for three downloads one after another, the first slow, and hands them to one
	 * downloader, whose worker runs them in order. While the first runs, chooses "cancel" on the
	 * row that holds the cancelled one: it ends cancelled, with no file and no error, and the
	 * other two are cached.
	 */
	private void cancelWhileTheFirstRuns(int cancelled) throws Exception
	{
		String[] uris = {base + "slow.mp3", base + "two.mp3", base + "three.mp3"};
		// One IntentService instance, whose single worker handles the intents in the order they
		// arrive.
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
		for (int i = 0; i < uris.length; i++)
		{
			cache.requestDownload(uris[i]);
			// Each requestDownload starts the downloader; the started intent is passed to this
			// instance with start ids 1 to 3.
			downloader.onStartCommand(shadowOf(activity.getApplication()).getNextStartedService(), 0, i + 1);
		}
		// Once the first part is out, the slow download is running and the other two are waiting.
		assertTrue(firstPartSent.await(10, TimeUnit.SECONDS));
		playlist.getItem(2).uri = uris[cancelled];
		// 13 is cancel. Row 2 now holds the URI to cancel, and the intent this choice starts is
		// passed on as start 4.
		Services.chooseRowAction(activity, 13, 2);
		downloader.onStartCommand(shadowOf(activity.getApplication()).getNextStartedService(), 0, 4);
		sendTheRest.countDown();
		// IntentService keeps its worker looper in the private mServiceLooper. quitSafely lets
		// messages already queued run and then ends the thread, so join waits for all queued
		// downloads.
		Field field = IntentService.class.getDeclaredField("mServiceLooper");
		field.setAccessible(true);
		Looper looper = (Looper)field.get(downloader);
		looper.quitSafely();
		looper.getThread().join(10000);
		Services.idle();
		// The recorded events form the message, showing the broadcast order if the state is wrong.
		assertEquals(events().toString(), CacheItem.CacheState.CANCELLED, cache.getItem(uris[cancelled]).state);
		assertFalse(new File(cache.getPath(uris[cancelled])).exists());
		assertFalse(new File(cache.getPath(uris[cancelled]) + ".part").exists());
		assertFalse(events().contains("ERROR"));
		// For cancelled equal to 1, this expects stored, not stored, stored.
		for (int i = 0; i < uris.length; i++)
			assertEquals(uris[i], i != cancelled, cache.isStored(uris[i]));
	}

	@Test
	public void cancellingTheRunningDownloadStopsItAndTheWaitingOnesStillRun() throws Exception
	{
		// Index 0 is the slow download, already running when it is cancelled.
		cancelWhileTheFirstRuns(0);
	}

	@Test
	public void aDownloadCancelledWhileItWaitsNeverRuns() throws Exception
	{
		// Index 1 is still waiting behind the slow one.
		cancelWhileTheFirstRuns(1);
	}

	@Test
	public void aDownloadLeftQueuedInTheCacheFileRunsWhenTheScreenStartsAgain() throws Exception
	{
		String uri = base + "two.mp3";
		playlist.getItem(2).uri = uri;
		controller.pause().stop().destroy();
		services.runAll();
		// Written after the first screen closed: the track is QUEUED, with a filename but no file
		// on disk.
		AudioCacheMap saved = new AudioCacheMap(null);
		saved.setFilename(uri, "two.mp3");
		saved.setStatus(uri, CacheItem.CacheState.QUEUED);
		AudioCacheSaver.save(activity, "audio_cache.dat", saved);

		// a new process
		services = new Services();
		services.startScreen(null);
		// Starting the new screen alone runs the queued download to a full 1000-byte file.
		assertTrue(services.cache.isStored(uri));
		assertEquals(1000, new File(services.cache.getPath(uri)).length());
	}

	private void runDownload(Intent download)
	{
		// onHandleIntent is called directly, so the download finishes on this thread before idle
		// runs.
		Robolectric.buildIntentService(FileDownloader.class, download).create().get().onHandleIntent(download);
		Services.idle();
	}

	@Test
	public void theServiceLeavesTheForegroundWhenItsLastDownloadEnds()
	{
		cache.requestDownload(base + "one.mp3");
		cache.requestDownload(base + "two.mp3");
		// A second request for a URI already queued still returns true, but the next lines show it
		// starts no second intent.
		assertTrue(cache.requestDownload(base + "two.mp3"));
		Intent first = shadowOf(activity.getApplication()).getNextStartedService();
		Intent second = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(null, shadowOf(activity.getApplication()).getNextStartedService());
		runDownload(first);
		// With one download left, the cache service keeps the foreground; it leaves the foreground
		// after the last one.
		assertFalse(shadowOf(cache).isForegroundStopped());
		runDownload(second);
		assertTrue(shadowOf(cache).isForegroundStopped());

		// a track already in the cache starts no download, so nothing holds the foreground
		cache.requestDownload(base + "one.mp3");
		Services.idle();
		assertTrue(events().contains("ALREADY_IN_CACHE"));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void aSavedMapLoadsIntoANewServiceAndSavesRunOneAtATime()
	{
		cache.setCached(base + "one.mp3", true);
		cache.setState(base + "one.mp3", CacheItem.CacheState.DOWNLOADED);
		// Two saves asked for back to back, before the work runs, produce one SAVED broadcast.
		cache.save("audio_cache.dat");
		cache.save("audio_cache.dat");
		services.runAll();
		assertEquals(1, events().stream().filter("SAVED"::equals).count());

		AudioCacheService.registerMap("audio_cache.dat", null);
		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		fresh.switchCache("audio_cache.dat", false);
		// Nothing is loaded until the queued work runs, after which the saved state is there.
		assertFalse(fresh.contains(base + "one.mp3"));
		services.runAll();
		assertTrue(fresh.contains(base + "one.mp3"));
		assertEquals(CacheItem.CacheState.DOWNLOADED, fresh.getItem(base + "one.mp3").state);
	}

	@Test
	public void aChangeMadeWhileASaveRunsIsSavedLater() throws Exception
	{
		cache.setState(base + "one.mp3", CacheItem.CacheState.DOWNLOADED);
		cache.save("audio_cache.dat");
		Intent saving = shadowOf(activity.getApplication()).getNextStartedService();
		// The saver writes the map here, on this thread.
		Robolectric.buildIntentService(AudioCacheSaver.class, saving).create().get().onHandleIntent(saving);
		// a change a moment after the save began, before its SAVED arrives
		Thread.sleep(5);
		cache.setState(base + "two.mp3", CacheItem.CacheState.QUEUED);
		Services.idle();
		assertTrue(events().contains("SAVED"));

		// Because the QUEUED change came after the save began, an only-if-changed save still
		// starts the saver.
		cache.onStartCommand(new Intent(CACHE_ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
		Intent next = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(AudioCacheSaver.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void aCacheFileBesideTheCurrentOneLoadsEachTimeItIsAskedFor() throws Exception
	{
		AudioCacheSaver.save(activity, "other.dat", new AudioCacheMap(null));
		Intent load = new Intent(CACHE_ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other.dat");
		for (int i = 0; i < 2; i++)
		{
			cache.onStartCommand(load, 0, 1);
			services.runAll();
		}
		// Both requests are answered with a broadcast naming other.dat, and the current file stays
		// audio_cache.dat.
		assertEquals(2, broadcasts.stream().filter(intent -> "other.dat".equals(intent.getStringExtra(EXTRA + "FILENAME"))).count());
		assertEquals("audio_cache.dat", cache.currentFile);
	}

	@Test
	public void theDownloaderAnswersACancelOrARequestWithoutExtras()
	{
		List<Intent> told = Services.recordBroadcasts("com.example.audioapp.FileDownloader.broadcast.ERROR");
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
		downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 1);
		// A cancel with no URI and an intent with no extras each produce one broadcast, CANCELLED
		// and ERROR, rather than throwing.
		downloader.onHandleIntent(new Intent());
		Services.idle();
		assertEquals(events().toString(), 1, events().stream().filter("CANCELLED"::equals).count());
		assertEquals(1, told.size());
	}

	@Test
	public void theScreensOldCacheFileIsMergedOnceThenDeleted() throws Exception
	{
		AudioCacheMap old = new AudioCacheMap(null);
		old.setFilename(base + "old.mp3", "old.mp3");
		// A persistent entry in the screen's old cache file.
		old.setPersistent(base + "old.mp3", true);
		AudioCacheSaver.save(activity, "Audio508951_cache.dat", old);
		// as at the first start with the old file: the screen started above found none
		activity.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).edit().clear().commit();
		services.startScreen(null);
		// The start merges the entry, deletes the old file and marks it not found, so it is not
		// merged again.
		assertTrue(cache.isStored(base + "old.mp3"));
		assertFalse(activity.getFileStreamPath("Audio508951_cache.dat").exists());
		assertTrue(AudioCacheService.isNotFound(activity, "Audio508951_cache.dat"));
	}
}
