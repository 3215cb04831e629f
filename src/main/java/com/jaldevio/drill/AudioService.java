/*
 * Owns at most one MediaPlayer and drives it from start-command actions and from the player's
 * prepared, completion and error callbacks. A bound client hands over a Playlist with setPlaylist.
 * Play, next and previous move that playlist's current index, then playCurrent releases the old
 * player, builds a new one and prepares it asynchronously. Every state change is broadcast and
 * copied into the playlist's playerState, so screens can follow playback without staying bound.
 * Position and duration are read from the player only after onPrepared has set prepared.
 */
package com.jaldevio.drill;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Plays the tracks of the playlist an audio screen hands over, one MediaPlayer at a time, and
 * broadcasts every change of state, track and position.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	static final String ACTION_PLAY = "com.jaldevio.drill.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.jaldevio.drill.audio.action.PAUSE";
	static final String ACTION_STOP = "com.jaldevio.drill.audio.action.STOP";
	static final String ACTION_NEXT = "com.jaldevio.drill.audio.action.NEXT";
	static final String ACTION_PREVIOUS = "com.jaldevio.drill.audio.action.PREVIOUS";
	/** A track that fails is tried this many more times before ERROR is sent. */
	static final int MAX_RETRIES = 2;

	/** Retries of the current track so far; a client handing over a playlist resets it. */
	int retryCount;
	/**
	 * Replaced on each playCurrent and null after releasePlayer.
	 */
	private MediaPlayer player;
	/**
	 * Set only by onPrepared and cleared by releasePlayer. It guards every call that needs a
	 * prepared player.
	 */
	private boolean prepared;
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	/**
	 * Read only by setPlaylist.
	 */
	private boolean autoStart;

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder built around this service.
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent leaves action null, so no branch runs.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			int index = intent.getIntExtra("com.jaldevio.drill.extra.TRACK_INDEX", -1);
			// Resumes the paused player in place when no track was asked for (-1) or the asked
			// track equals the paused one. Otherwise the asked track starts from scratch.
			if (state == PlaybackState.Paused && (index == -1 || AudioItem.areSame(playlist.getItem(index), currentItem))) {
				player.start();
				setState(PlaybackState.Playing);
			} else if (playlist != null) {
				// An index of -1, with no paused player to resume, starts from the first track.
				playlist.setCurrentIndex(Math.max(index, 0));
				playCurrent();
			}
		} else if (ACTION_PAUSE.equals(action)) {
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action) && playlist != null) {
			// next returns -1 at the end of a playlist that doesn't wrap, and playback is then
			// left as it is.
			if (playlist.next(Playlist.AdvanceReason.MANUAL) != -1)
				playCurrent();
		} else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
			if (playlist.previous() != -1)
				playCurrent();
		}
		// With START_NOT_STICKY the system doesn't recreate the service after a kill just to
		// redeliver commands.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	private void playCurrent() {
		// The previous player is released before a new one is built, so only one exists at a time
		// and prepared goes false.
		releasePlayer();
		currentItem = playlist.getCurrentItem();
		// An out-of-range current index gives a null item, so playback stops instead of building a
		// player.
		if (currentItem == null) {
			setState(PlaybackState.Stopped);
			return;
		}
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// TRACK_CHANGED is sent before preparation starts, so listeners learn of the track even if
		// it then fails.
		sendBroadcast(new Intent("com.jaldevio.drill.broadcast.TRACK_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.jaldevio.drill.extra.CURRENT_ITEM", currentItem));
		setNowPlayingText(currentItem.title);
		setState(PlaybackState.Preparing);
		try {
			if (currentItem.isAsset()) {
				// Asset tracks are opened under the playlist's folder, the part of its name before
				// the first slash.
				AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// MediaPlayer lets the caller close the descriptor once setDataSource returns.
				afd.close();
			} else {
				player.setDataSource(currentItem.uri);
			}
			player.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			// Setup failures take the same retry path as errors the player reports.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void releasePlayer() {
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Only a successful prepare resets the retry count.
		prepared = true;
		retryCount = 0;
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// With ONE_TRACK repeat, next returns the same index and the track replays. At the end
		// without ALL_TRACKS it returns -1 and playback stops.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED) != -1)
			playCurrent();
		else
			stop();
	}

	/** Retries the track, then gives up with an ERROR broadcast. */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Example with MAX_RETRIES 2: a track that keeps failing is tried three times in all, then
		// ERROR is broadcast with the track's title.
		if (retryCount < MAX_RETRIES) {
			retryCount++;
			playCurrent();
		} else {
			stop();
			sendBroadcast(new Intent("com.jaldevio.drill.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra("com.jaldevio.drill.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, currentItem.title)));
		}
		// Returning true tells MediaPlayer the error was handled, so it doesn't also call
		// onCompletion.
		return true;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null)
			playlist.playerState = newState;
		// PLAYER_TYPE is always 0 from this service.
		sendBroadcast(new Intent("com.jaldevio.drill.broadcast.STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.jaldevio.drill.extra.STATE", newState.name())
				.putExtra("com.jaldevio.drill.extra.CURRENT_ITEM", currentItem)
				.putExtra("com.jaldevio.drill.extra.PLAYER_TYPE", 0));
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		sendBroadcast(new Intent("com.jaldevio.drill.broadcast.NOW_PLAYING_TEXT_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.jaldevio.drill.extra.NOW_PLAYING_TEXT", text));
	}

	/** Starts the playlist's current track if setAutoStart(true) was called; autoStart is off unless set. */
	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Auto-start happens only from Stopped, so handing over a playlist doesn't interrupt a
		// track that is playing, paused or preparing.
		if (autoStart && playlist != null && playlist.getCurrentItem() != null && state == PlaybackState.Stopped)
			playCurrent();
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	void seekTo(int position) {
		// A seek before prepare is dropped silently. POSITION_CHANGED goes out only when the seek
		// reached the player.
		if (prepared) {
			player.seekTo(position);
			sendBroadcast(new Intent("com.jaldevio.drill.broadcast.POSITION_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra("com.jaldevio.drill.extra.SEEK_POSITION", position));
		}
	}

	/** -1 until a track is prepared. */
	int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** -1 until a track is prepared. */
	int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	PlaybackState getState() {
		return state;
	}

	boolean isPrepared() {
		return prepared;
	}

	boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** True while the current track comes from a URI rather than the app's assets. */
	boolean isStreaming() {
		// isUrl covers both remote files and live streams.
		return currentItem != null && currentItem.isUrl();
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	String getNowPlayingText() {
		return nowPlayingText;
	}

	Playlist.RepeatMode getRepeatMode() {
		// Without a playlist these report the default modes, and setRepeatMode does nothing.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	String getPlayAction() {
		return ACTION_PLAY;
	}

	String getPauseAction() {
		return ACTION_PAUSE;
	}

	String getStopAction() {
		return ACTION_STOP;
	}

	String getNextAction() {
		return ACTION_NEXT;
	}

	String getPreviousAction() {
		return ACTION_PREVIOUS;
	}
}
