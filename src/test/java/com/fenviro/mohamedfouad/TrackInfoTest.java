/*
 * Tests the row info dialog (action group 6). AsyncTask background work is queued in background
 * instead of running, and showInfo runs that queue after the menu choice and then idles, so the
 * results and the dialog follow. A local HttpServer on a free port serves statusPage at /7.html,
 * and row 3's stream is pointed at that port. text reads the dialog's fields, giving null for
 * hidden ones.
 */
package com.fenviro.mohamedfouad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	private Audio508951 activity;
	private Playlist playlist;
	private HttpServer server;
	private String statusPage;
	private final List<Runnable> background = new ArrayList<>();

	@Before
	public void setUp() throws Exception
	{
		// the tasks' background work runs when the test says, after the screen has done its part
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		activity = new Services().startScreen(null).get();
		playlist = ((PlaylistAdapter)((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter()).playlist;

		// the live stream's server, on this machine
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// statusPage is read when a request arrives, so each test sets it before showInfo; the
		// test expects the screen to fetch /7.html from the stream's host and port, and HttpServer
		// answers other paths with 404.
		server.createContext("/7.html", exchange -> {
			byte[] body = statusPage.getBytes("UTF-8");
			// The body length is sent up front, so the response has a fixed length.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		// Port 0 let the system pick a free port, which is read back here.
		playlist.getItem(3).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	private void showInfo(int row)
	{
		Services.chooseRowAction(activity, 6, row);
		// Runs the queued work in order, including any work queued while it runs, until none is
		// left; idling then delivers the results to the main thread.
		while (!background.isEmpty())
			background.remove(0).run();
		Services.idle();
	}

	private String text(int id)
	{
		View view = ShadowDialog.getLatestDialog().findViewById(id);
		// Returns null for GONE or INVISIBLE fields, so a test can assert that a field is not
		// shown.
		return view.getVisibility() == View.VISIBLE ? ((TextView)view).getText().toString() : null;
	}

	@Test
	public void aLocalFileShowsItsArtistAlbumAndYear()
	{
		// Metadata is keyed by the data source built from the item's uri string, so the retriever
		// finds it only for that same source.
		DataSource file = DataSource.toDataSource(playlist.getItem(1).uri);
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Walks");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		showInfo(1);
		assertEquals("Evening Walk", text(R.id.title_text));
		assertEquals("Ann", text(R.id.artist_text));
		assertEquals("Walks", text(R.id.album_text));
		assertEquals("2020", text(R.id.year_text));
		assertNull(text(R.id.shoutcast_text));
		assertEquals("A track on the device's storage.", text(R.id.description_text));
	}

	@Test
	public void aLiveStreamShowsItsServerStatusAndSong()
	{
		// The six numbers are read by the expected text as listeners 12, status 1 (Online), peak
		// 30, max 100, unique 9 and bitrate 128; everything after the sixth comma is the song, and
		// its own comma is kept.
		statusPage = "<html><body>12,1,30,100,9,128,Band - Song, live</body></html>";
		showInfo(3);
		// The expected text uses the platform's line separator.
		String nl = System.getProperty("line.separator");
		assertEquals("Example Radio" + nl + nl + "Band - Song, live", text(R.id.title_text));
		assertEquals("Online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 30" + nl + "Max listeners: 100"
			+ nl + "Bitrate: 128 kbps", text(R.id.shoutcast_text));
		assertNull(text(R.id.artist_text));
	}

	@Test
	public void aServerThatAnswersGarbageOrNothingGivesTheFailureToast()
	{
		statusPage = "<html><body>not a status page</body></html>";
		showInfo(3);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

		// The reset makes sure the second assertion cannot pass on the first toast; with the
		// server stopped, the fetch fails and must give the same toast.
		ShadowToast.reset();
		server.stop(0);
		showInfo(3);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void statusPagesParseOnlyWithSixNumbers()
	{
		// In "1,0,2,3,4,64", status is the second number (0) and bitrate the sixth (64); with
		// nothing after them, the song is empty.
		ShoutcastStats stats = ShoutcastStats.parse("<body>1,0,2,3,4,64</body>");
		assertEquals(0, stats.status);
		assertEquals(64, stats.bitrate);
		assertEquals("", stats.getCurrentSong());
		// Five numbers, or a non-number among the first six even with a song after them, give
		// null.
		assertNull(ShoutcastStats.parse("<body>1,0,2,3,4</body>"));
		assertNull(ShoutcastStats.parse("<body>1,x,2,3,4,64,Song</body>"));
	}
}
