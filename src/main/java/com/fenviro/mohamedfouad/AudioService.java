/*
 * Owns one MediaPlayer and drives it through Preparing, Playing, Paused and Stopped, announcing
 * each change, the now-playing text, track changes, seeks and errors as local broadcasts. Commands
 * arrive as start intents or as direct calls through the binder. A PLAY for a playlist the service
 * does not hold waits until the static onPlaylistLoaded hook delivers that playlist. Each track
 * opens from the playlist's asset folder, from a downloaded file in the current cache map, or from
 * its address, and at completion the playlist decides what follows.
 */
package com.fenviro.mohamedfouad;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's tracks with a MediaPlayer and reports its state, the now-playing text, seeks,
 * track changes and errors as local broadcasts. Screens bind it through {@link ServiceBinder} and
 * send it PLAY, PAUSE, STOP, NEXT and PREVIOUS.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
	MediaPlayer.OnErrorListener
{
	public enum PlaybackState
	{
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	private static final String PREFIX = "com.fenviro.mohamedfouad.";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	/** The cache file the screens make current, whose downloads are played instead of streams. */
	private static final String CACHE_FILE = "audio_cache.dat";

	/**
	 * Main-thread handler, so playlist callbacks from any thread reach the service on the main
	 * thread.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * The running service for the static hooks; set in onCreate and cleared in onDestroy only if
	 * it still points here.
	 */
	private static AudioService instance;

	/**
	 * Milliseconds to seek to once a track is prepared, where zero or less starts at the
	 * beginning; this class never resets it, so it applies to every track started afterwards.
	 */
	int startPosition;
	private boolean autoResume;
	private Playlist playlist;
	private MediaPlayer player;
	private boolean prepared;
	private boolean streaming;
	private PlaybackState state = PlaybackState.Stopped;
	private String nowPlayingText = "";
	/**
	 * awaitedPlaylistId and awaitedTrackIndex hold a PLAY request that waits for its playlist to
	 * load; -1 means no track is awaited.
	 */
	private String awaitedPlaylistId;
	private int awaitedTrackIndex = -1;
	private LocalBroadcastManager broadcaster;

	/**
	 * A playlist that the playlist manager loaded: plays the track that a PLAY request for it was
	 * waiting for.
	 */
	static void onPlaylistLoaded(final Playlist loaded)
	{
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// If the service was destroyed before the post ran, the loaded playlist is
				// dropped.
				if (instance != null)
					instance.onPlaylistReady(loaded);
			}
		});
	}

	static void onPlaylistExpanded(Playlist expanded)
	{
		onPlaylistLoaded(expanded);
	}

	private void onPlaylistReady(Playlist loaded)
	{
		// Only the awaited playlist with a valid awaited index is taken; any other playlist is
		// ignored and the request keeps waiting.
		if (loaded != null && loaded.identifier != null && loaded.identifier.equals(awaitedPlaylistId)
			&& loaded.isValidIndex(awaitedTrackIndex))
		{
			setPlaylist(loaded);
			int index = awaitedTrackIndex;
			// Clearing the request before play keeps a second delivery of the same playlist from
			// restarting the track.
			awaitedPlaylistId = null;
			awaitedTrackIndex = -1;
			play(index);
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent matches no action and does nothing.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action))
		{
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// A PLAY naming a different playlist cannot run yet; a PLAY with no playlist id, or
			// for the playlist already held, plays at once.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.identifier)))
			{
				// The screen is gone: have its playlist loaded, then play the track
				awaitedPlaylistId = playlistId;
				awaitedTrackIndex = index;
				// Shows the awaited track's title as the now-playing text before any player
				// exists.
				if (intent.hasExtra(EXTRA_TITLE))
					setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				try
				{
					// With no load intent nothing loads the playlist, and the request keeps
					// waiting until a later PLAY replaces it.
					if (loadIntent != null)
						loadIntent.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					broadcastError(e.getMessage());
				}
			}
			else
				play(index);
		}
		else if (ACTION_PAUSE.equals(action))
			pause();
		else if (ACTION_STOP.equals(action))
			stop();
		else if (ACTION_NEXT.equals(action))
		{
			// NEXT and PREVIOUS call start rather than play, so they restart from the track's
			// beginning even when paused.
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
				start(playlist.getCurrentIndex());
		}
		else if (ACTION_PREVIOUS.equals(action))
		{
			if (playlist != null && playlist.previous())
				start(playlist.getCurrentIndex());
		}
		// START_NOT_STICKY means a killed service is not recreated just to redeliver a command.
		return START_NOT_STICKY;
	}

	/**
	 * Plays the track at index; the paused current track resumes instead. Index -1 plays the
	 * current track, or the first when there is none.
	 */
	void play(int index)
	{
		if (playlist == null || playlist.size() == 0)
			return;
		// For example, with current index 4 in a 10-track list, -1 plays track 4; with no valid
		// current index it plays track 0.
		if (index == -1)
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		// Resuming reuses the prepared player and its position; any other index, or a stopped or
		// preparing player, builds a new player.
		if (state == PlaybackState.Paused && playlist.isCurrentIndex(index))
		{
			player.start();
			setState(PlaybackState.Playing);
		}
		else
			start(index);
	}

	/**
	 * Starts the track at index from its beginning.
	 */
	private void start(int index)
	{
		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;
		playlist.setCurrentIndex(index);
		// The old player is released before the new one is built, so only one player exists at a
		// time.
		releasePlayer();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			// On a data source failure the service ends Stopped with an error broadcast, and no
			// track change is announced.
			setDataSource(item);
		}
		catch (IOException | RuntimeException e)
		{
			releasePlayer();
			setState(PlaybackState.Stopped);
			broadcastError(getString(R.string.error_unable_to_play, item.title));
			return;
		}
		// An untitled track shows its address instead.
		setNowPlayingText(item.title == null || item.title.isEmpty() ? item.uri : item.title);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
		// prepareAsync returns at once; onPrepared then starts playback, or onError stops it.
		setState(PlaybackState.Preparing);
		player.prepareAsync();
	}

	private void setDataSource(AudioItem item) throws IOException
	{
		// streaming is reset first, so an asset or cached file never keeps the flag from an
		// earlier remote track.
		streaming = false;
		AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
		if (item.isAsset())
		{
			// Asset names are relative to the playlist's folder: with folder music and uri a.mp3
			// the asset music/a.mp3 is opened.
			String name = playlist.folder == null || playlist.folder.isEmpty() ? item.uri : playlist.folder + "/" + item.uri;
			// MediaPlayer does not need the descriptor kept open after setDataSource returns, so
			// it is closed at once.
			try (AssetFileDescriptor fd = getAssets().openFd(name))
			{
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			}
		}
		else if (cache != null && cache.isStored(item.uri) && new File(cache.getPath(item.uri)).exists())
			player.setDataSource(cache.getPath(item.uri));
		else
		{
			// Reached when the entry is not stored or its file is gone; only a remote address sets
			// streaming.
			streaming = item.isRemote();
			player.setDataSource(item.uri);
		}
	}

	void pause()
	{
		// Pause acts only while Playing; during Preparing the call is ignored and playback still
		// starts once the track is ready.
		if (state == PlaybackState.Playing)
		{
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	void stop()
	{
		releasePlayer();
		setState(PlaybackState.Stopped);
		setNowPlayingText("");
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		// prepared is cleared even when there is no player, so the getters report -1 until the
		// next onPrepared.
		prepared = false;
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		prepared = true;
		// startPosition is applied before start, so playback begins at that offset.
		if (startPosition > 0)
			mp.seekTo(startPosition);
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * At a track's end the playlist decides what follows: the same track, the next, or nothing.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// When next declines, playback stops and the now-playing text is cleared.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED))
		{
			start(playlist.getCurrentIndex());
		}
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		AudioItem item = getCurrentItem();
		stop();
		broadcastError(getString(R.string.error_unable_to_play, item != null ? item.title : ""));
		// Returning true tells MediaPlayer the error was handled, so it does not also call
		// onCompletion.
		return true;
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		// The state is mirrored into the playlist, so code holding only the playlist sees the
		// player's state.
		if (playlist != null)
			playlist.playerState = newState;
		// Every call broadcasts, even when the state is unchanged.
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(PREFIX + "extra.STATE", newState.name()));
	}

	private void setNowPlayingText(String text)
	{
		nowPlayingText = text;
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text));
	}

	private void broadcastError(String message)
	{
		broadcast(new Intent(BROADCAST_ERROR).putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
	}

	private void broadcast(Intent intent)
	{
		// The default category is added so that receivers registered with it match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	public void seekTo(int position)
	{
		// Seeks before onPrepared are dropped with no broadcast.
		if (prepared)
		{
			player.seekTo(position);
			broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(PREFIX + "extra.SEEK_POSITION", position));
		}
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public void setAutoResume(boolean autoResume)
	{
		this.autoResume = autoResume;
	}

	public AudioItem getCurrentItem()
	{
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	public PlaybackState getState()
	{
		return state;
	}

	public boolean isPrepared()
	{
		return prepared;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	public boolean isStreaming()
	{
		return streaming;
	}

	public int getDuration()
	{
		// Both getters return -1 until a track is prepared, and never touch a released player.
		return prepared ? player.getDuration() : -1;
	}

	public int getCurrentPosition()
	{
		return prepared ? player.getCurrentPosition() : -1;
	}

	public String getNowPlayingText()
	{
		return nowPlayingText;
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		// With no playlist the mode is not stored, and getRepeatMode reports OFF.
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}
}
