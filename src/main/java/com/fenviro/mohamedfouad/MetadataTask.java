/*
 * Subclasses set item and call read with a Source that points a new retriever at the track. read
 * always releases the retriever and turns any IOException or runtime failure into null.
 * LocalRead's onPostExecute routes null to onMetadataFailed and real tags to onMetadataReady,
 * copying artist, album and year into item first.
 */
package com.fenviro.mohamedfouad;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's metadata off the main thread and hands it to a listener on the main thread.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
	public interface MetadataTaskListener
	{
		void onMetadataReady(AudioItem audio, TrackMetadata metadata);

		void onMetadataFailed(AudioItem audio, TrackMetadata metadata);
	}

	/** The track that was read, as far as the task knows it: its address and the tags read. */
	protected AudioItem item;

	/**
	 * The tags a retriever found; a missing tag is empty.
	 */
	static TrackMetadata read(MediaMetadataRetriever retriever)
	{
		TrackMetadata metadata = new TrackMetadata();
		metadata.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		return metadata;
	}

	interface Source
	{
		void open(MediaMetadataRetriever retriever) throws IOException;
	}

	/**
	 * Opens a retriever on source and reads its tags; null when it cannot be read.
	 */
	static TrackMetadata read(Source source)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// open may throw, for example when the path cannot be read; the catch below then
			// returns null.
			source.open(retriever);
			return read(retriever);
		}
		catch (IOException | RuntimeException e)
		{
			return null;
		}
		finally
		{
			try
			{
				// Runs whether the read succeeded or failed, so no retriever outlives the call; a
				// failure while releasing is ignored.
				retriever.release();
			}
			catch (IOException | RuntimeException e)
			{
				// nothing more to free
			}
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key)
	{
		String value = retriever.extractMetadata(key);
		// A missing tag becomes the empty string and a present one is trimmed, so callers never
		// see null fields.
		return value == null ? "" : value.trim();
	}

	/**
	 * A local read: the listener hears of the metadata, or of the failure.
	 */
	abstract static class LocalRead<Params> extends MetadataTask<Params, TrackMetadata>
	{
		/**
		 * Must not be null: onPostExecute calls it without a check.
		 */
		private final MetadataTaskListener listener;

		LocalRead(MetadataTaskListener listener)
		{
			this.listener = listener;
		}

		@Override
		protected void onPostExecute(TrackMetadata metadata)
		{
			// A null result comes only from read's failure path, and no metadata object is passed
			// on.
			if (metadata == null)
			{
				listener.onMetadataFailed(item, null);
				return;
			}
			// Guarded because a subclass need not set item. The title is not copied, so the item
			// keeps its own title.
			if (item != null)
			{
				item.artist = metadata.artist;
				item.album = metadata.album;
				item.year = metadata.year;
			}
			listener.onMetadataReady(item, metadata);
		}
	}
}
