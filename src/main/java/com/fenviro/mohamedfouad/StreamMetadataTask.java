/*
 * Fetches a live stream's status page in doInBackground and parses it with ShoutcastStats.parse,
 * keeping the raw text in html. onPostExecute then calls the StreamMetadataTaskListener once, with
 * the stats or, on any failure, the shared empty stats. The item field is set before the fetch, so
 * it names the stream in either callback. html is set only once a body has been read.
 */
package com.fenviro.mohamedfouad;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status page, the 7.html at the root of the stream's server, into
 * {@link ShoutcastStats}.
 */
public class StreamMetadataTask extends MetadataTask<String, ShoutcastStats>
{
	public interface StreamMetadataTaskListener
	{
		void onMetadataReady(AudioItem audioItem, ShoutcastStats stats, String html);

		void onMetadataFailed(AudioItem audioItem, ShoutcastStats stats, String html);
	}

	/**
	 * Hears of the stats and of the page with how reading it ended: 0 for stats, -1 for a page
	 * without them, -3 for a server that refused the page.
	 */
	public interface Listener
	{
		void onStatsLoaded(ShoutcastStats stats);

		void onResult(String html, int state);
	}

	private final StreamMetadataTaskListener listener;
	private String html;

	public StreamMetadataTask(StreamMetadataTaskListener listener)
	{
		this.listener = listener;
	}

	/**
	 * The status page of the server that streams at uri.
	 */
	static String statusPageUrl(String uri) throws IOException
	{
		URL url = new URL(uri);
		return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").toString();
	}

	@Override
	protected ShoutcastStats doInBackground(String... uris)
	{
		item = new AudioItem(uris[0], "", "", AudioItem.Type.LIVE);
		try
		{
			HttpURLConnection connection = (HttpURLConnection)new URL(statusPageUrl(uris[0])).openConnection();
			try
			{
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				// the status page is served to browsers only
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				// Any status outside 200 to 299 counts as failure; the finally block still
				// disconnects.
				if (connection.getResponseCode() / 100 != 2)
					return null;
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (InputStream in = connection.getInputStream())
				{
					byte[] buffer = new byte[4096];
					int read;
					// The size check comes before each read of up to 4096 bytes, so the body can
					// end up to 4095 bytes past 65536.
					while (bytes.size() < 65536 && !isCancelled() && (read = in.read(buffer)) != -1)
						bytes.write(buffer, 0, read);
				}
				html = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
				return ShoutcastStats.parse(html);
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (IOException e)
		{
			// A malformed URI or a network error also ends as failure.
			return null;
		}
	}

	@Override
	protected void onPostExecute(ShoutcastStats stats)
	{
		if (stats != null)
			listener.onMetadataReady(item, stats, html);
		else
			listener.onMetadataFailed(item, ShoutcastStats.empty(), html);
	}
}
