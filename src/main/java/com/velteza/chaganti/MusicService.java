/*
 * A bound service that owns one MediaPlayer and plays the app-wide SongsManager playlist by index,
 * reporting its state to Player through package-limited broadcasts. initialize must run before any
 * play call. playSong resets the player and prepares it asynchronously; onPrepared starts
 * playback, and onCompletion moves to the next song until the last one. The prepared flag gates
 * pause, seek and position calls, so they do nothing between a reset and the next successful
 * prepare.
 */
package com.velteza.chaganti;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;
import java.util.HashMap;

public class MusicService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	// Broadcast actions read by Player
	private static final String SERVICE_IS_PREPARING = "SERVICE_IS_PREPARING";
	private static final String SERVICE_IS_PLAYING = "SERVICE_IS_PLAYING";

	// Forward and backward move by 10 seconds.
	private static final int SEEK_STEP = 10000;

	private final IBinder mBinder = new LocalBinder();
	private MediaPlayer mp;
	private SongsManager songManager = new SongsManager();
	/**
	 * This index keeps its value when the playlist is cleared, and sendPreparing reads the title
	 * at this index.
	 */
	private int currentSongIndex = 0;
	// Controls work only on a prepared song; an empty playlist never has one.
	private boolean prepared = false;

	public class LocalBinder extends Binder {
		MusicService getService() {
			return MusicService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void initialize() {
		// A second Player binding to the running service keeps the song that plays.
		if (mp != null)
			return;
		mp = new MediaPlayer();
		mp.setOnPreparedListener(this);
		mp.setOnCompletionListener(this);
		mp.setOnErrorListener(this);
	}

	public void playSong(int songIndex) {
		// An empty playlist fails this check for every index, so nothing is reset or broadcast.
		if (songIndex < 0 || songIndex >= playlistSize())
			return;
		currentSongIndex = songIndex;
		// The flag is cleared before the reset so that controls pressed while the song prepares
		// are ignored.
		prepared = false;
		// This must come after the index update, because sendPreparing reads the title of
		// currentSongIndex.
		sendPreparing(true);
		try {
			mp.reset();
			mp.setDataSource(getSong(songIndex).get("songPath"));
			mp.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			// A data-source failure goes through the same path as a player error. The song stays
			// current, prepared stays false, and Player is told nothing is playing; there is no
			// skip to the next song.
			onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		prepared = true;
		mp.start();
		sendPreparing(false);
		sendPlaying(true);
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		// Unlike nextSong, this does not wrap around: after the last song it only reports that
		// playback has stopped.
		if (currentSongIndex + 1 < playlistSize())
			playSong(currentSongIndex + 1);
		else
			sendPlaying(false);
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		// Handled here, so the player does not report a completion and skip through the list.
		prepared = false;
		sendPlaying(false);
		return true;
	}

	public void playOrPause() {
		if (!prepared)
			return;
		if (mp.isPlaying())
			mp.pause();
		else
			mp.start();
		// isPlaying is read after the toggle, so the broadcast carries the new state.
		sendPlaying(mp.isPlaying());
	}

	public void forwardSong() {
		if (prepared)
			mp.seekTo(Math.min(mp.getCurrentPosition() + SEEK_STEP, mp.getDuration()));
	}

	public void backwardSong() {
		if (prepared)
			mp.seekTo(Math.max(mp.getCurrentPosition() - SEEK_STEP, 0));
	}

	// Next after the last song and previous before the first go round to the other end.
	public void nextSong() {
		// Example with 3 songs at index 2: (2 + 1) % 3 = 0, the first song.
		if (playlistSize() > 0)
			playSong((currentSongIndex + 1) % playlistSize());
	}

	public void previousSong() {
		// Adding the size before subtracting keeps the operand non-negative. At index 0 of 3: (0 +
		// 3 - 1) % 3 = 2, the last song.
		if (playlistSize() > 0)
			playSong((currentSongIndex + playlistSize() - 1) % playlistSize());
	}

	public int playlistSize() {
		return songManager.playListSize();
	}

	public HashMap<String, String> getSong(int songIndex) {
		return songManager.getPlayList().get(songIndex);
	}

	public int getDuration() {
		// Returns 0 when nothing is prepared, instead of asking the MediaPlayer.
		return prepared ? mp.getDuration() : 0;
	}

	public int getCurrentPosition() {
		return prepared ? mp.getCurrentPosition() : 0;
	}

	public void seekTo(int position) {
		if (prepared)
			mp.seekTo(position);
	}

	private void sendPreparing(boolean preparing) {
		Intent intent = new Intent(SERVICE_IS_PREPARING);
		intent.setPackage(getPackageName());
		intent.putExtra("PROGRESS_TITLE", "Loading");
		intent.putExtra("PROGRESS_MESSAGE", "Please wait...");
		intent.putExtra("IS_PREPARING", preparing);
		intent.putExtra("PLAYING_TITLE", getSong(currentSongIndex).get("songTitle"));
		sendBroadcast(intent);
	}

	private void sendPlaying(boolean playing) {
		Intent intent = new Intent(SERVICE_IS_PLAYING);
		intent.setPackage(getPackageName());
		intent.putExtra("IS_PLAYING", playing);
		sendBroadcast(intent);
	}
}
