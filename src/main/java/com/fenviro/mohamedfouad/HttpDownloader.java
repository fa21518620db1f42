/*
 * A single static method opens the connection, checks the status and content type, then streams
 * the body into a sibling .part file. While streaming it asks the callback how often to report and
 * whether to stop. After the streams close, the part file is renamed over the output or deleted.
 * The connection is disconnected on every path, including thrown errors.
 */
package com.fenviro.mohamedfouad;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches an address into a file over HTTP, reporting progress to a callback that can cancel.
 */
final class HttpDownloader
{
	interface DownloadCallback
	{
		void setTotalBytes(long totalBytes);

		/** How many bytes to read between two progress reports. */
		int getUpdateThreshold();

		/** Reports the bytes read so far; returns true to cancel the download. */
		boolean onProgress(long progressBytes);
	}

	private HttpDownloader()
	{
	}

	/**
	 * Downloads from into output, sending the Accept header when given. A reply that is not a
	 * success, or whose MIME type is one of unacceptable, throws IOException and writes nothing. The
	 * data goes to a partial file that replaces output only when complete; a cancelled download
	 * leaves no file.
	 */
	static void download(String from, File output, String accept, Collection<String> unacceptable,
		DownloadCallback callback) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection)new URL(from).openConnection();
		try
		{
			// Allows 15 s to connect and 30 s between reads; a stalled server raises
			// SocketTimeoutException, which is an IOException.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			String type = connection.getContentType();
			// Keeps only the MIME type before any parameters, lowercased in the US locale so the
			// match does not depend on the device language: "Audio/MPEG; charset=x" becomes
			// "audio/mpeg". A missing header gives the empty string, which is also checked against
			// unacceptable.
			String mime = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
			if (unacceptable != null && unacceptable.contains(mime))
				throw new IOException("Unacceptable content type " + mime);
			long total = connection.getContentLengthLong();
			// The length is -1 when the server sent none; the callback then receives 0.
			callback.setTotalBytes(Math.max(total, 0));
			File part = new File(output.getPath() + ".part");
			boolean cancelled = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
			{
				byte[] buffer = new byte[16384];
				long bytes = 0;
				long reported = 0;
				int read;
				while (!cancelled && (read = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, read);
					bytes += read;
					// Reports once at least the threshold of new bytes has arrived since the last
					// report. For example, with a threshold of 65536 and full 16384-byte reads, a
					// report comes every fourth read.
					if (bytes - reported >= callback.getUpdateThreshold())
					{
						reported = bytes;
						// A true return ends the loop before the next read. The bytes already
						// written stay in the part file until it is deleted below.
						cancelled = callback.onProgress(bytes);
					}
				}
				// A final report with the full count, so the callback sees the end even when the
				// total is not a multiple of the threshold.
				if (!cancelled)
					cancelled = callback.onProgress(bytes);
			}
			// Evaluated in order: a cancel goes straight to cleanup. Otherwise an existing output
			// is deleted first, since renameTo is not guaranteed to replace a file.
			if (cancelled || (output.exists() && !output.delete()) || !part.renameTo(output))
			{
				part.delete();
				// A cancelled download returns normally with no file; only a failed delete or
				// rename throws.
				if (!cancelled)
					throw new IOException("Unable to write " + output.getPath());
			}
		}
		finally
		{
			connection.disconnect();
		}
	}
}
