/*
 * Tests MusicService on its own with a shadow MediaPlayer. Each test fills the shared static
 * playlist, starts a song by index, and advances the main looper to fire prepare and completion
 * callbacks. Results are read from the last broadcast of each action, because the service exposes
 * its current title only through those broadcasts.
 */
package com.velteza.chaganti;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

	Application app;
	MusicService service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The playlist is static, so songs left over from an earlier test would shift the indexes.
		new SongsManager().clearList();
		// Every source reports a 60000 ms duration and no prepare delay, so idling with zero time
		// runs onPrepared.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		service = Robolectric.setupService(MusicService.class);
		service.initialize();
	}

	void play(int index, String... titles) {
		for (String title : titles)
			new SongsManager().addSong(title, "https://media.example/" + title);
		service.playSong(index);
		idle(0);
	}

	void idle(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Returns the latest broadcast with the given action, or null when there is none.
	 */
	Intent last(String action) {
		Intent found = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (intent.getAction().equals(action))
				found = intent;
		return found;
	}

	/**
	 * Gives the title of the song last requested by playSong, whether or not it is playing yet.
	 */
	String playing() {
		return last("SERVICE_IS_PREPARING").getStringExtra("PLAYING_TITLE");
	}

	@Test
	public void nextAndPreviousGoRoundAtTheEnds() {
		// Starting on the last of three songs, next wraps to A and previous then wraps from A back
		// to C.
		play(2, "A", "B", "C");
		service.nextSong();
		idle(0);
		assertEquals("A", playing());
		service.previousSong();
		idle(0);
		assertEquals("C", playing());
	}

	@Test
	public void forwardAndBackwardStopAtTheSongsEnds() {
		play(0, "A", "B");
		// After 3 s of playback, stepping back 10 s clamps to 0.
		idle(3000);
		service.backwardSong();
		idle(0);
		assertEquals(0, service.getCurrentPosition());
		// 55 s more puts the position at 55000, so the forward step clamps to 60000.
		idle(55000);
		service.forwardSong();
		idle(0);
		// Forward lands on the end, which finishes the song at once.
		assertEquals("B", playing());
	}

	@Test
	public void theLastSongStopsWhenItEnds() {
		play(1, "A", "B");
		idle(60000);
		assertEquals("B", playing());
		assertFalse(last("SERVICE_IS_PLAYING").getBooleanExtra("IS_PLAYING", true));
	}

	@Test
	public void aSongThatFailsStaysPutAndAnEmptyListIgnoresControls() {
		// setDataSource throws for A, so playSong goes through its error path.
		ShadowMediaPlayer.addException(DataSource.toDataSource("https://media.example/A"), new IOException());
		play(0, "A", "B");
		assertEquals("A", playing());
		assertFalse(last("SERVICE_IS_PLAYING").getBooleanExtra("IS_PLAYING", true));
		new SongsManager().clearList();
		shadowOf(app).clearBroadcastIntents();
		service.playOrPause();
		service.nextSong();
		service.previousSong();
		service.forwardSong();
		service.seekTo(5000);
		idle(0);
		// An empty list with nothing prepared makes every control return before it broadcasts.
		assertEquals(List.of(), shadowOf(app).getBroadcastIntents());
		assertEquals(0, service.getDuration());
	}
}
