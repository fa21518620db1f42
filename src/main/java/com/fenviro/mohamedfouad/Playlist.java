/*
 * Playlist holds the items, a cursor (currentIndex, -1 for none) and the shuffle and repeat
 * settings. next and previous move the cursor through playOrder, which is either the list's own
 * order or shuffleOrder; shuffleOrder is remade whenever its length no longer matches the items.
 * PlaylistBuilder collects AudioItems from parallel arrays and can be cancelled from another
 * thread through volatile fields. PlaylistLoader turns a playlist into one JSON object and back,
 * and the Playlist(PlaylistLoader, Context) constructor adopts the loader's result.
 */
package com.fenviro.mohamedfouad;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a cursor, a shuffle order and the rules for moving the cursor on.
 * Built from resource arrays by {@link PlaylistBuilder}, stored in and read from a JSON file by
 * {@link PlaylistLoader}.
 */
public class Playlist
{
	public enum ShuffleMode
	{
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode
	{
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum PlaylistSource
	{
		AUTOMATIC,
		MANUAL
	}

	/**
	 * MANUAL for a user's next, TRACK_ENDED when a track played to its end.
	 */
	public enum AdvanceReason
	{
		MANUAL,
		TRACK_ENDED
	}

	/**
	 * The only key isSamePlaylist compares; build also derives folder from it.
	 */
	public String identifier;
	public String title;
	public String activityClassName;
	public String folder = "";
	public String author = "";
	public String description = "";
	public String genre = "";
	public String artwork = "";
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public PlaylistBuilder.BuilderSourceType sourceType = PlaylistBuilder.BuilderSourceType.PENDING;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public List<AudioItem> items = new ArrayList<>();
	/**
	 * Positions into items in play order. It is null until shuffled or loaded, and playOrder
	 * rebuilds it when its size differs from items.
	 */
	public List<Integer> shuffleOrder;
	/**
	 * Neither written by PlaylistLoader.write nor copied by the loader constructor, so a loaded
	 * playlist starts Stopped.
	 */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/**
	 * -1 means no current track; setCurrentIndex accepts only -1 or a valid index.
	 */
	private int currentIndex = -1;

	Playlist()
	{
	}

	/**
	 * The playlist that loader read from its file.
	 */
	public Playlist(PlaylistLoader loader, Context context)
	{
		// loader.playlist is set only when load reaches COMPLETE, or by the loader's other
		// constructor. If it is null here, this line throws NullPointerException.
		Playlist loaded = loader.playlist;
		identifier = loaded.identifier;
		title = loaded.title;
		activityClassName = loaded.activityClassName;
		folder = loaded.folder;
		author = loaded.author;
		description = loaded.description;
		genre = loaded.genre;
		artwork = loaded.artwork;
		source = loaded.source;
		sourceType = loaded.sourceType;
		shuffleMode = loaded.shuffleMode;
		repeatMode = loaded.repeatMode;
		// The lists are shared, not copied, so a change made through either playlist is seen by
		// both.
		items = loaded.items;
		shuffleOrder = loaded.shuffleOrder;
		// Copied directly, without setCurrentIndex's range check.
		currentIndex = loaded.currentIndex;
	}

	/**
	 * Whether the screen's playlist is kept in a file and rebuilt from its arrays when the file is
	 * missing or a day old, rather than built from the arrays at every start.
	 */
	public static boolean isExpandable(Context context)
	{
		return context.getResources().getBoolean(R.bool.playlist_expandable);
	}

	/**
	 * Called before a screen's playlist is compared with the service's; both are only changed on
	 * the main thread, so there is nothing to wait for.
	 */
	public static void prepareSync()
	{
	}

	public int size()
	{
		// A null items list counts as empty, so every index check below tolerates it.
		return items == null ? 0 : items.size();
	}

	public boolean isValidIndex(int index)
	{
		// For example, with 3 items only 0, 1 and 2 are valid; -1 and 3 are not.
		return index >= 0 && index < size();
	}

	public AudioItem getItem(int index)
	{
		// Out-of-range indices, including -1, give null instead of throwing.
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		// Any other value is ignored and the cursor stays where it is: with 3 items, 3 and -2 are
		// both dropped.
		if (index == -1 || isValidIndex(index))
			currentIndex = index;
	}

	public boolean isCurrentIndex(int index)
	{
		// -1 is excluded so that "no current track" never matches.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/**
	 * Two playlists are the same when they carry the same identifier, whatever their contents.
	 */
	public boolean isSamePlaylist(Playlist other)
	{
		// A null identifier never matches, not even another null one.
		return other != null && identifier != null && identifier.equals(other.identifier);
	}

	/**
	 * Makes a new random order of all tracks.
	 */
	public void shuffle()
	{
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < size(); i++)
			order.add(i);
		// Uses a default random source, so each call gives a fresh order.
		Collections.shuffle(order);
		// The field gets a new list rather than reordering the old one, so a caller holding the
		// previous list keeps the previous order.
		shuffleOrder = order;
	}

	/**
	 * The order the cursor moves in: the shuffle order while shuffling, the list's own otherwise.
	 */
	private List<Integer> playOrder()
	{
		if (shuffleMode == ShuffleMode.SHUFFLE)
		{
			// A missing or outdated order is remade, for example after the items grow from 3 to 4.
			// A change in size therefore discards the old order.
			if (shuffleOrder == null || shuffleOrder.size() != size())
				shuffle();
			return shuffleOrder;
		}
		// The sequential order is built fresh on each call as 0, 1, ..., size-1.
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < size(); i++)
			order.add(i);
		return order;
	}

	/**
	 * Moves the cursor to the next track. A track that ended with ONE_TRACK repeats; past the last
	 * track the cursor goes back to the first with ALL_TRACKS, and otherwise stays. Returns false
	 * when the cursor did not move on (nothing to play next).
	 */
	public boolean next(AdvanceReason reason)
	{
		if (size() == 0)
			return false;
		// The cursor stays where it is and true is returned, telling the caller to replay. A
		// MANUAL advance still moves on.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return true;
		List<Integer> order = playOrder();
		// indexOf gives -1 when nothing is current, so position + 1 is 0 and the first track in
		// play order is chosen.
		int position = order.indexOf(currentIndex);
		// Example: with order [2, 0, 1] and currentIndex 0, position is 1 and the cursor moves to
		// 1. From 1, position is 2, which is the end of the order.
		if (position + 1 < order.size())
		{
			currentIndex = order.get(position + 1);
			return true;
		}
		// At the end of the order, the cursor wraps to the first track only with ALL_TRACKS;
		// ONE_TRACK on a MANUAL advance acts like OFF here.
		if (repeatMode == RepeatMode.ALL_TRACKS)
		{
			currentIndex = order.get(0);
			return true;
		}
		return false;
	}

	/**
	 * Moves the cursor to the previous track; before the first it goes to the last with
	 * ALL_TRACKS, and otherwise stays. Returns false when the cursor did not move.
	 */
	public boolean previous()
	{
		if (size() == 0)
			return false;
		List<Integer> order = playOrder();
		// -1 when nothing is current, which is handled below.
		int position = order.indexOf(currentIndex);
		if (position > 0)
		{
			currentIndex = order.get(position - 1);
			return true;
		}
		// With no current track, the cursor starts at the first track in play order rather than
		// the last.
		if (position == -1)
		{
			currentIndex = order.get(0);
			return true;
		}
		// At the first position, the cursor wraps to the last track only with ALL_TRACKS.
		if (repeatMode == RepeatMode.ALL_TRACKS)
		{
			currentIndex = order.get(order.size() - 1);
			return true;
		}
		return false;
	}

	/**
	 * Builds a playlist from parallel arrays of files, titles, descriptions and track types.
	 */
	public static class PlaylistBuilder
	{
		public enum BuilderSourceType
		{
			PENDING,
			RUNNING,
			RESOURCE_ARRAYS,
			CANCELLED
		}

		public String id;
		public String title;
		public String activityClassName;
		public String author = "";
		public String description = "";
		public String genre = "";
		public String artwork = "";
		public Playlist.PlaylistSource source = PlaylistSource.AUTOMATIC;
		public Playlist.ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public Playlist.RepeatMode repeatMode = RepeatMode.OFF;
		/**
		 * Volatile together with cancelled, so a cancel from another thread is seen by a running
		 * addTracks.
		 */
		public volatile BuilderSourceType sourceType = BuilderSourceType.PENDING;
		private final List<AudioItem> items = new ArrayList<>();
		private volatile boolean cancelled;

		public PlaylistBuilder(Context context)
		{
			// No id, and the title comes from app_name; build then gives an empty folder.
			this(null, context.getString(R.string.app_name));
		}

		public PlaylistBuilder(String identifier, String title)
		{
			this.id = identifier;
			this.title = title;
		}

		public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// Replaces any earlier tracks. Unlike addTracks, it leaves sourceType alone.
			items.clear();
			add(files, titles, descriptions, types);
			return this;
		}

		/**
		 * Adds the tracks, stopping early once cancelled.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// RUNNING while the items are added, so another thread reading the volatile field sees
			// the build in progress.
			sourceType = BuilderSourceType.RUNNING;
			add(files, titles, descriptions, types);
			// After a cancel, the CANCELLED set by cancel is kept rather than overwritten.
			if (!cancelled)
				sourceType = BuilderSourceType.RESOURCE_ARRAYS;
			return this;
		}

		private void add(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// files sets the count; titles, descriptions and types may be shorter or null and then
			// yield empty strings. The cancel check on each item stops the loop promptly, and
			// items already added are kept.
			for (int i = 0; i < files.length && !cancelled; i++)
			{
				items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.parse(at(types, i), files[i])));
			}
		}

		private static String at(String[] array, int i)
		{
			// For example, at(titles, 5) with only 3 titles gives the empty string.
			return array != null && i < array.length ? array[i] : "";
		}

		public void cancel()
		{
			// cancelled is never reset, so this builder stays cancelled and later setTracks or
			// addTracks calls add nothing.
			cancelled = true;
			sourceType = BuilderSourceType.CANCELLED;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		/**
		 * The playlist; its folder is the part of the id before the last '/', where the
		 * playlist's assets are.
		 */
		public Playlist build()
		{
			Playlist playlist = new Playlist();
			playlist.identifier = id;
			playlist.title = title;
			playlist.activityClassName = activityClassName;
			// Example: the id "podcasts/show/list" gives the folder "podcasts/show". An id with no
			// '/', or with its only '/' at index 0, gives the empty string.
			playlist.folder = id != null && id.lastIndexOf('/') > 0 ? id.substring(0, id.lastIndexOf('/')) : "";
			playlist.author = author;
			playlist.description = description;
			playlist.genre = genre;
			playlist.artwork = artwork;
			playlist.source = source;
			playlist.sourceType = sourceType;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// Copies the list, so later builder calls do not change a built playlist; the
			// AudioItem objects themselves are shared.
			playlist.items = new ArrayList<>(items);
			// A shuffled playlist gets its order at build time; currentIndex stays -1.
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
			return playlist;
		}
	}

	/**
	 * Reads a playlist from, and writes it to, a JSON file with the time it was written.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState
		{
			IDLE,
			LOADING,
			SAVING,
			COMPLETE,
			FAILED,
			CANCELLED
		}

		/**
		 * Volatile so that a CANCELLED set from another thread is seen by load's read loop.
		 */
		public volatile LoaderState state = LoaderState.IDLE;
		/**
		 * Milliseconds read from the file by load, or the time of the last write.
		 */
		public long timestamp;
		/**
		 * The result of load, or the playlist to write. It is package-private so Playlist's
		 * constructor can read it.
		 */
		Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		/**
		 * Reads filename from the app's files. A missing file throws FileNotFoundException; a file
		 * that is not a playlist leaves the state FAILED.
		 */
		public void load(Context context, String filename) throws IOException
		{
			state = LoaderState.LOADING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Opens a file in the app's private files directory; the stream is closed even when
			// reading stops early.
			try (InputStream in = context.openFileInput(filename))
			{
				byte[] buffer = new byte[8192];
				int read;
				// Reading stops between chunks once cancelled, and the check below discards the
				// partial bytes.
				while ((read = in.read(buffer)) != -1 && !isCancelled())
					bytes.write(buffer, 0, read);
			}
			// A cancelled load returns with state still CANCELLED and playlist unchanged.
			if (isCancelled())
				return;
			try
			{
				// The whole file is decoded as UTF-8 and parsed at once; any syntax error ends in
				// the catch as FAILED.
				JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				Playlist p = new Playlist();
				// Required keys are read with get methods, which throw JSONException when a key is
				// missing. Optional text is read with optString, which yields the empty string.
				timestamp = json.getLong("timestamp");
				p.identifier = json.getString("identifier");
				p.title = json.optString("title");
				p.activityClassName = json.optString("activityClassName");
				p.folder = json.optString("folder");
				p.author = json.optString("author");
				p.description = json.optString("description");
				p.genre = json.optString("genre");
				p.artwork = json.optString("artwork");
				// valueOf throws IllegalArgumentException on an unknown enum name, which is also
				// caught as FAILED.
				p.source = PlaylistSource.valueOf(json.getString("source"));
				p.sourceType = PlaylistBuilder.BuilderSourceType.valueOf(json.getString("sourceType"));
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray items = json.getJSONArray("items");
				for (int i = 0; i < items.length(); i++)
				{
					JSONObject item = items.getJSONObject(i);
					AudioItem audioItem = new AudioItem(item.getString("uri"), item.optString("title"),
						item.optString("description"), AudioItem.Type.valueOf(item.getString("type")));
					audioItem.album = item.optString("album");
					audioItem.artist = item.optString("artist");
					audioItem.year = item.optString("year");
					p.items.add(audioItem);
				}
				// A missing shuffleOrder leaves the field null; playOrder then shuffles anew under
				// SHUFFLE.
				JSONArray order = json.optJSONArray("shuffleOrder");
				if (order != null)
				{
					p.shuffleOrder = new ArrayList<>();
					for (int i = 0; i < order.length(); i++)
						p.shuffleOrder.add(order.getInt(i));
				}
				// Goes through setCurrentIndex after the items are filled, so an out-of-range
				// stored index leaves the cursor at -1.
				p.setCurrentIndex(json.optInt("currentIndex", -1));
				// Assigned only after every field has parsed, so a failed load keeps the previous
				// playlist.
				playlist = p;
				state = LoaderState.COMPLETE;
			}
			catch (JSONException | IllegalArgumentException e)
			{
				// An IOException from reading the file is not caught here; it propagates with
				// state still LOADING.
				state = LoaderState.FAILED;
			}
		}

		/**
		 * Writes the playlist as JSON, stamped with the current time.
		 */
		public void write(DataOutputStream out) throws IOException
		{
			try
			{
				// The stamp is taken before anything is written.
				timestamp = System.currentTimeMillis();
				JSONObject json = new JSONObject();
				json.put("timestamp", timestamp);
				// Putting a null value removes the key. A null identifier is therefore absent from
				// the file, and load fails on getString.
				json.put("identifier", playlist.identifier);
				json.put("title", playlist.title);
				json.put("activityClassName", playlist.activityClassName);
				json.put("folder", playlist.folder);
				json.put("author", playlist.author);
				json.put("description", playlist.description);
				json.put("genre", playlist.genre);
				json.put("artwork", playlist.artwork);
				json.put("source", playlist.source.name());
				json.put("sourceType", playlist.sourceType.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				// Written as is, including -1 for no current track; load restores it through
				// setCurrentIndex.
				json.put("currentIndex", playlist.currentIndex);
				JSONArray items = new JSONArray();
				for (AudioItem audioItem : playlist.items)
				{
					JSONObject item = new JSONObject();
					item.put("uri", audioItem.uri);
					item.put("title", audioItem.title);
					item.put("description", audioItem.description);
					item.put("type", audioItem.type.name());
					item.put("album", audioItem.album);
					item.put("artist", audioItem.artist);
					item.put("year", audioItem.year);
					items.put(item);
				}
				json.put("items", items);
				if (playlist.shuffleOrder != null)
					json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
				// Writes the JSON text as UTF-8 bytes with no length prefix. out is not closed
				// here.
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}
			catch (JSONException e)
			{
				// Wrapped so that callers handle only IOException.
				throw new IOException(e);
			}
		}
	}
}
