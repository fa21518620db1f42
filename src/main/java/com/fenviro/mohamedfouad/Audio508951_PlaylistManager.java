/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by local broadcast. A successful load or expand stores the playlist in
 * the static currentPlaylist. Expand then uses it as its base and save writes it to a private
 * file, so both need an earlier load or setCurrentPlaylist. Each step records a PlaylistStatus in
 * the volatile field and in private shared preferences, where the static status helpers read it. A
 * cancel request is acted on in onStartCommand on the main thread: it marks the running loader or
 * builder cancelled and stops the service.
 */
package com.fenviro.mohamedfouad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.fenviro.mohamedfouad.Playlist.PlaylistBuilder.BuilderSourceType;
import com.fenviro.mohamedfouad.Playlist.PlaylistLoader.LoaderState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * An {@link android.app.IntentService} subclass for handling requests to load/expand/save a playlist
 * for Audio508951; uses the Actions/Extras defined in
 * {@link Audio508951_PlaylistManager.PlaylistAction} and
 *   {@link Audio508951_PlaylistManager.PlaylistExtra};
 * Sends notification of actions complete using Broadcasts:
 * {@link Audio508951_PlaylistManager.PlaylistBroadcast}
 * </p>
 * 
 */
public class Audio508951_PlaylistManager extends IntentService {
		
	/**
	 * Loader of the running load or save, replaced on each one; volatile because onStartCommand
	 * and onDestroy read it on the main thread while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader	playlistLoader;
	private volatile Playlist.PlaylistBuilder 	playlistExpander;
	/**
	 * Set only by a cancel request; nothing in this class clears it, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus		status		= PlaylistStatus.UNKNOWN;
	// sends the broadcasts inside the app
	private LocalBroadcastManager	broadcastManager;
	
	/**
	 * Static, so it outlives each service instance for as long as the process runs and is shared
	 * with callers of the static accessors.
	 */
	private static Playlist	currentPlaylist;
	
	/**
	 * PACKAGE is the same string as PlaylistAction.PACKAGE, so the result is the common start of
	 * every broadcast and action name.
	 */
	public static String getActionPrefix() {
		return PlaylistBroadcast.PACKAGE + ".";
	}

	/**
	 * <p>
	 * Broadcast actions sent when loading, expanding or saving a playlist has finished or failed.
	 * </p>
	 * 
	 */
	public static class PlaylistBroadcast {
		public static final String PACKAGE = "com.fenviro.mohamedfouad.Audio508951.PlaylistManager";
		public static final String PLAYLIST_LOADED = PACKAGE + ".broadcast.PLAYLIST_LOADED";
		public static final String PLAYLIST_NOT_LOADED = PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";
		public static final String PLAYLIST_EXPANDED = PACKAGE + ".broadcast.PLAYLIST_EXPANDED";
		public static final String PLAYLIST_SAVED = PACKAGE + ".broadcast.PLAYLIST_SAVED";
		public static final String ERROR = PACKAGE + ".broadcast.ERROR";
	}
	
	/**
	 * <p>
	 * Intent actions for comm/ctrl with {@link Audio508951_PlaylistManager}
	 * </p>
	 * 
	 */
	private static class PlaylistAction {
		private static final String PACKAGE = "com.fenviro.mohamedfouad.Audio508951.PlaylistManager";
		private static final String ACTION_LOAD = PACKAGE + ".action.LOAD";
		private static final String ACTION_EXPAND = PACKAGE + ".action.EXPAND";
		private static final String ACTION_SAVE = PACKAGE + ".action.SAVE";
		private static final String ACTION_CANCEL = PACKAGE + ".action.CANCEL";
	}
	
	/**
	 * <p>
	 * Reads the last stored status from the shared preferences.
	 * </p>
	 * 
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		// Falls back to UNKNOWN when nothing was stored yet; the preferences file is the one
		// setStatus writes, named after PlaylistAction.PACKAGE.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(PlaylistAction.PACKAGE,
			Context.MODE_PRIVATE);

		if (preferences != null) {

			if (preferences.contains("STATUS")) {
				final String statusString = preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
				// Enum.valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus name.
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}

	static private class PlaylistExtra {
		private static final String PACKAGE = "com.fenviro.mohamedfouad.PlaylistManager";
		private static final String EXTRA_FILENAME = PACKAGE + ".extra.FILENAME";
		private static final String EXTRA_PLAYLIST_ID = PACKAGE + ".extra.PLAYLIST_ID";
		private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE + ".extra.MAX_AGE_MILLISECS";
		private static final String EXTRA_FILES_RES_ID = PACKAGE + ".extra.FILES_RES_ID";
		private static final String EXTRA_TITLES_RES_ID = PACKAGE + ".extra.TITLES_RES_ID";
		private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + ".extra.TRACK_TYPES_RES_ID";
		private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + ".extra.DESCRIPTIONS_RES_ID";
		private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + ".extra.SAVE_AFTER_EXPANDING";
		private static final String EXTRA_STATUS = PACKAGE + ".extra.STATUS";
	}

	/**
	 * <p>
	 * Creates a request for {@link Audio508951_PlaylistManager} to load the playlist stored in filename,
	 * whatever its age
	 * </p>
	 * 
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(PlaylistAction.ACTION_LOAD, null, context,
			Audio508951_PlaylistManager.class);
		intent.putExtra(PlaylistExtra.EXTRA_FILENAME, filename);
		// An age limit of 0 makes loadPlaylist accept the file however old it is.
		intent.putExtra(PlaylistExtra.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * <p>
	 * Creates an IntentService.
	 * </p>
	 * 
	 */
	public Audio508951_PlaylistManager() {
		super("Audio508951_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled; every broadcast below goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		} else {
			final String action = intent.getAction();
			// Runs on the main thread, so it reaches a load or expand already running on the
			// worker thread. stopSelf() without a start id stops the service at once, which leads
			// to onDestroy; the intent still goes to super, and if it ever reaches onHandleIntent
			// it does nothing.
			if (PlaylistAction.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// stop any loading, parsing, saving, expanding
				if (playlistLoader != null)	playlistLoader.state = LoaderState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				stopSelf();
			}
			return super.onStartCommand(intent, flags, startId);
		}
	}

	/**
	 * <p>
	 * Handle actions: LOAD|EXPAND|SAVE|CANCEL with extras as necessary;
	 * Broadcast the results
	 * </p>
	 * 
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// loading
			if (PlaylistAction.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PlaylistExtra.EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMilliSecs = intent.getLongExtra(PlaylistExtra.EXTRA_MAX_AGE_MILLISECS,
					86400000L);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation wins over the result: even a playlist that did load is dropped,
					// and currentPlaylist keeps its old value.
					if (cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PlaylistBroadcast.PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(PlaylistExtra.EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(PlaylistExtra.EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else { // playlist != null
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PlaylistBroadcast.PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Only a successful load replaces currentPlaylist, which EXPAND and
							// SAVE read later.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(PlaylistExtra.EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(PlaylistExtra.EXTRA_PLAYLIST_ID, playlist.identifier);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			// expanding
			} else if (PlaylistAction.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expanding builds on whatever playlist the last load or expand left; without one
				// it fails at once, with no identifier in the broadcast.
				Playlist baseResourcePlaylist = currentPlaylist;
				if (baseResourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String loadedIdentifier = baseResourcePlaylist.identifier;
					// Each array id must be supplied: the extras fall back to 0, and
					// getStringArray throws Resources.NotFoundException for an id with no string
					// array.
					final int filesArrayId = intent.getIntExtra(PlaylistExtra.EXTRA_FILES_RES_ID,
						0);
					final int titlesArrayId = intent.getIntExtra(PlaylistExtra.EXTRA_TITLES_RES_ID,
						0);
					final int descriptionsArrayId = intent.getIntExtra(PlaylistExtra.EXTRA_DESCRIPTIONS_RES_ID,
						0);
					final int tracksTypeArrayId = intent.getIntExtra(PlaylistExtra.EXTRA_TRACK_TYPES_RES_ID,
						0);
					final String filename = intent
						.getStringExtra(PlaylistExtra.EXTRA_FILENAME);
					// A null filename still passes the empty-string check, so with the flag set
					// savePlaylist is called and reports ERROR_SAVING.
					final boolean savePlaylist = !"".equals(filename)
						&& intent.getBooleanExtra(PlaylistExtra.EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseResourcePlaylist.identifier);		
					} else if (baseResourcePlaylist == null) {
						playlist = null;
					} else {
						final Resources resources = getResources();
						if (resources == null) {
							playlist = null;
						} else {
							// The builder is kept in the field so a cancel from the main thread
							// can stop it; it starts from the base playlist's identifier, title
							// and metadata and then takes tracks from the four string arrays.
							playlistExpander = new Playlist.PlaylistBuilder(
									baseResourcePlaylist.identifier, baseResourcePlaylist.title);
							
							if (playlistExpander != null) {
								final String[] filenames = resources.getStringArray(filesArrayId);
								final String[] titles = resources.getStringArray(titlesArrayId);
								final String[] descriptions = resources.getStringArray(descriptionsArrayId);
								final String[] trackTypes = resources.getStringArray(tracksTypeArrayId);
								playlistExpander.author = baseResourcePlaylist.author;
								playlistExpander.description = baseResourcePlaylist.description;
								playlistExpander.genre = baseResourcePlaylist.genre;
								playlistExpander.artwork = baseResourcePlaylist.artwork;
								playlist = playlistExpander
									.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled builder turns the outcome into CANCELLED_EXPANDING, whatever
					// build returned.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedIdentifier);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService hears of the new playlist before the broadcast goes out and
						// before any save.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PlaylistBroadcast.PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(PlaylistExtra.EXTRA_PLAYLIST_ID, playlist.identifier);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs in the same intent after the broadcast; a failed save sends
						// its own ERROR broadcast and leaves status at ERROR_SAVING even though
						// expanding succeeded.
						if (savePlaylist) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedIdentifier);
					}
				}
			// saving
			} else if (PlaylistAction.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this point; with none, or without a
				// filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(PlaylistExtra.EXTRA_FILENAME));
			} else if (PlaylistAction.ACTION_CANCEL.equals(action)) {
				// cancel is handled in onStartCommand
			}
		}
	}

	/**
	 * <p>
	 * Loads the playlist stored in the file filename.
	 * Returns null if there is an error loading or the loaded playlist is older than
	 * maxAgeMillisecs (when that is positive)
	 * </p>
	 * 
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		// Stored in the field before load starts, so a cancel from the main thread can set its
		// state.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Read before loading, so time spent reading the file does not count toward its
				// age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.state == LoaderState.FAILED) {
					// A file that is no playlist fails without an exception. The caller turns a
					// cancelled load into CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// E.g. a file stamped two hours ago gives 7200000 ms, within a one-day limit
					// of 86400000, so it is FRESH; a timestamp in the future gives a negative age
					// and counts as STALE unless the limit is 0 or less.
					final long ageInMillisecs = now - playlistLoader.timestamp;
					if (maxAgeMillisecs <= 0
						|| (ageInMillisecs >= 0 && ageInMillisecs <= maxAgeMillisecs)) {
						playlist = new Playlist(playlistLoader, this);
						setStatus(PlaylistStatus.FRESH);
						// Only fresh playlists reach AudioService; a stale one is reported through
						// the status alone.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
				}
			} catch (final FileNotFoundException fileNotFoundException) {
				// fails silently
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Setting the shared playlist directly lets EXPAND and SAVE work without a LOAD.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio508951_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// A loader built from the playlist does the writing; storing it in the field lets
			// onDestroy see its SAVING state.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				DataOutputStream outputStream = null;
				try {
					playlistLoader.state = LoaderState.SAVING;
					try {
						// MODE_PRIVATE writes the app's own file of that name, replacing any
						// earlier content.
						outputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(
							filename, Context.MODE_PRIVATE)));
						playlistLoader.write(outputStream);
						playlistLoader.state = LoaderState.COMPLETE;
					} catch (final IOException ioException) {
						playlistLoader.state = LoaderState.FAILED;
						// Rethrown so the outer catch skips the success broadcast, after the
						// finally block has flushed and closed the stream.
						throw ioException;
					} finally {
						// close sits in a nested finally so it runs even when flush throws; an
						// exception from either also ends in the outer catch.
						if (outputStream != null) {
							try {
								outputStream.flush();
							} catch (final IOException ioException) {
								throw ioException;
							} finally {
								outputStream.close();
							}
						}
					}
					// Reached only when writing, flushing and closing all succeeded.
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PlaylistBroadcast.PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(PlaylistExtra.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				} catch (final IOException ioException) {
					ioException.printStackTrace();
				}
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * <p>
	 * Keeps the status in memory and stores it in the shared preferences
	 * </p>
	 * 
	 */
	private void setStatus(final PlaylistStatus statusInput) {
		// commit writes synchronously, so a getStatus call made right after sees the new value.
		status = statusInput;
		final SharedPreferences preferences = this.getSharedPreferences(PlaylistAction.PACKAGE,
			Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", statusInput.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXPANDING counts as loading here and, in isSaving, as saving too.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * <p>
	 * Sends an error broadcast with the current status, and the filename and
	 * playlist identifier when they are known
	 * </p>
	 * 
	 */
	private void broadcastError(final String filename, final String identifier) {
		// The status extra is whatever setStatus recorded last, so callers set the status before
		// broadcasting.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PlaylistBroadcast.ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PlaylistExtra.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(PlaylistExtra.EXTRA_FILENAME, filename);
		}
		if (identifier != null) {
			broadcastIntent.putExtra(PlaylistExtra.EXTRA_PLAYLIST_ID, identifier);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onDestroy() {
		// not waiting for IO to stop gracefully 
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.state == LoaderState.LOADING ||
					playlistLoader.state == LoaderState.SAVING) {
				playlistLoader.state = LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			// Only a builder still PENDING or RUNNING is cancelled; a finished one is left as is.
			if (playlistExpander.sourceType == BuilderSourceType.PENDING ||
					playlistExpander.sourceType == BuilderSourceType.RUNNING) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
}
