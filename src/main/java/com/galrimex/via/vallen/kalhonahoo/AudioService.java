/*
 * Playback service driven by started intents and by calls on the instance that onBind's
 * ServiceBinder hands out. Commands move the Playlist's current index and call playCurrentItem.
 * That method releases the old MediaPlayer, broadcasts the new track and prepares a fresh player.
 * The player's callbacks then start playback, advance at the end of a track or skip on errors.
 * Every state change goes through setState, which stores it, copies it to the playlist and
 * broadcasts it.
 */
package com.galrimex.via.vallen.kalhonahoo;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The playback service. It plays the current item of the Playlist handed to it with a MediaPlayer,
 * takes its commands as started intents (the get*Action strings; START is only a bind intent) and
 * reports what it does by broadcasts with category DEFAULT: STATE_CHANGED, POSITION_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION = "com.galrimex.via.vallen.kalhonahoo.audio.action.";
	private static final String BROADCAST = "com.galrimex.via.vallen.kalhonahoo.broadcast.";
	private static final String EXTRA = "com.galrimex.via.vallen.kalhonahoo.extra.";

	/**
	 * Tracks that failed one after the other. An error skips on while it is below the playlist's
	 * size; a prepared track resets it, and so do the callers on every hand-over.
	 */
	public int errorCount;

	private PlaybackState state = PlaybackState.Stopped;
	private Playlist playlist;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	/** The item being prepared, played or paused; null when stopped. */
	private AudioItem currentItem;
	private MediaPlayer player;

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (getPlayAction().equals(action)) {
			play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
		} else if (getPauseAction().equals(action)) {
			// Pause acts only on a playing track; while Preparing the command is dropped.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPreviousAction().equals(action)) {
			// PREVIOUS and NEXT prepare a track only when the playlist actually moved. NEXT passes
			// MANUAL, while the end of a track and errors pass AUTOMATIC.
			if (playlist != null && playlist.previous()) {
				playCurrentItem();
			}
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
				playCurrentItem();
			}
		}
		// START only binds, so as a command it does nothing.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	/** The service never starts or resumes playback on its own; callers always pass false. */
	public void setAutoResume(boolean autoResume) {
	}

	/** Never null; Stopped before anything has played. */
	public PlaybackState getState() {
		return state;
	}

	/** The very instance given to setPlaylist, or null. */
	public Playlist getPlaylist() {
		return playlist;
	}

	/** Keeps the reference and starts nothing; the loaded track keeps its state until the next command. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The current item's title, or its uri when it has none; "" without a current item. */
	public String getNowPlayingText() {
		if (currentItem == null) {
			return "";
		}
		return currentItem.title == null || currentItem.title.length() == 0 ? currentItem.uri : currentItem.title;
	}

	public boolean isPrepared() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/** In ms; -1 while not prepared and for a live stream. */
	public int getDuration() {
		// A live stream reports -1 even when prepared, because it has no fixed length.
		return isPrepared() && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
	}

	/** In ms; -1 while not prepared. */
	public int getPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/** Ignored while not prepared; POSITION_CHANGED follows when the seek completes. */
	public void seekTo(int positionMs) {
		if (isPrepared()) {
			player.seekTo(positionMs);
		}
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** True while the current item comes from the network rather than the app's assets. */
	public boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset();
	}

	/** The playlist's mode, or the one last set when there is no playlist. */
	public Playlist.RepeatMode getRepeatMode() {
		// setPlaylist does not copy the stored mode into a new playlist, so after a hand-over the
		// playlist's own mode is reported.
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A track that prepares ends the run of failures.
		errorCount = 0;
		mp.start();
		setState(PlaybackState.Playing);
		// Each new track announces position 0, so the screens reset their progress.
		send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", 0));
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// Reports the player's position after the seek, not the value that was requested.
		send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", mp.getCurrentPosition()));
	}

	/** The end of a track: ONE_TRACK plays it again, else the next one plays, else playback stops. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
			playCurrentItem();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled, so the MediaPlayer does not call onCompletion
		// for it afterwards.
		failed();
		return true;
	}

	/**
	 * A valid index becomes the current one; -1 or an invalid one keeps the current index, or
	 * takes 0 when there is none. The track paused there resumes; anything else is prepared anew.
	 */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		// Example with three tracks and current index 1: PLAY with 5 or -1 keeps index 1, and PLAY
		// with 2 moves to 2. With no current index, -1 starts at 0.
		if (playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(index);
		} else if (playlist.getCurrentIndex() == -1) {
			playlist.setCurrentIndex(0);
		}
		// Resuming needs the paused item to match the new current one, so picking another track
		// while paused prepares that track instead. The playlist's instance replaces currentItem,
		// because a matching item may be a different object.
		if (state == PlaybackState.Paused && AudioItem.isSameTrack(playlist.getCurrentItem(), currentItem)) {
			currentItem = playlist.getCurrentItem();
			player.start();
			setState(PlaybackState.Playing);
		} else {
			playCurrentItem();
		}
	}

	/** Prepares the playlist's current item: an asset from the app's assets, anything else by its URL. */
	private void playCurrentItem() {
		// Only one MediaPlayer exists at a time; the previous one is released before the next one
		// is made.
		releasePlayer();
		currentItem = playlist.getCurrentItem();
		if (currentItem == null) {
			setState(PlaybackState.Stopped);
			return;
		}
		// The track and text broadcasts go out before the Preparing state, so the screens know the
		// new item when the state arrives.
		send(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex()));
		send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT",
				getNowPlayingText()));
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		setState(PlaybackState.Preparing);
		try {
			if (currentItem.isAsset()) {
				// A null or empty folder uses the uri alone.
				String folder = playlist.folder;
				AssetFileDescriptor fd = getAssets().openFd(
						folder == null || folder.length() == 0 ? currentItem.uri : folder + "/" + currentItem.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The descriptor is closed once setDataSource has taken it.
				fd.close();
			} else {
				player.setDataSource(currentItem.uri);
			}
			// Preparation runs asynchronously, and onPrepared or onError follows.
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException e) {
			// A missing asset or a source the player refuses fails like an error while playing.
			failed();
		}
	}

	/**
	 * Reports the current item as failed and goes on with the next one, until as many tracks in a
	 * row have failed as the playlist holds. When playback stops, the error follows the Stopped state,
	 * so that the screens keep showing it.
	 */
	private void failed() {
		errorCount++;
		Intent error = new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
				getString(R.string.unable_to_play, getNowPlayingText()));
		// Example with three tracks that all fail: at errorCount 1 and 2 playback skips to the
		// next track, and at 3 it stops. The skip calls playCurrentItem, which can call failed
		// again directly, so the count also bounds that chain.
		if (playlist != null && errorCount < playlist.size() && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
			send(error);
			playCurrentItem();
		} else {
			stop();
			send(error);
		}
	}

	private void stop() {
		releasePlayer();
		// currentItem is cleared before setState, so the Stopped broadcast carries no
		// CURRENT_ITEM.
		currentItem = null;
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/** Every state change is written to the playlist, whose rows show it, and broadcast. */
	private void setState(PlaybackState state) {
		this.state = state;
		if (playlist != null) {
			playlist.playerState = state;
		}
		Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", state.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
		if (currentItem != null) {
			intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
		}
		send(intent);
	}

	private void send(Intent intent) {
		// The broadcasts stay inside this package, and receivers' filters must list DEFAULT to
		// match them.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
}
