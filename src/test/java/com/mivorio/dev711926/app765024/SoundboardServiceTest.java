/*
 * Sends SoundboardService's action intents through AudioServiceTest.Player, which provides the
 * service, the Audio279669 playlist, the audio manager and the list of states the service passed
 * through. One test covers play, replay, pause, the conditional pause and play actions, and stop
 * with its notification and audio focus. The other covers skip, rewind and playing a given URL.
 */
package com.mivorio.dev711926.app765024;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;

/** SoundboardService's eight actions, started with its intents, on the Audio279669 screen's playlist. */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
	/**
	 * The full action prefix; each send appends a name such as PLAY.
	 */
	private static final String ACTION = AudioServiceTest.P + "soundboard.action.";

	private AudioServiceTest.Player<SoundboardService> player;
	private SoundboardService service;

	@Before
	public void setUp() {
		player = new AudioServiceTest.Player<SoundboardService>(SoundboardService.class);
		service = player.service;
	}

	@Test
	public void playPauseAndStopActions() {
		ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) player.app.getSystemService(Context.NOTIFICATION_SERVICE));
		AudioItem track = player.playlist.getItem(0);
		// send takes the action, an optional track index and an optional uri; here it asks for
		// track 0.
		player.send(ACTION + "PLAY", 0, null);
		assertTrue(service.isPlaying());
		assertEquals(track.title + " (playing)",
				notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
		// Playing requests full audio focus. The same request object must come back as the
		// abandoned one after STOP.
		AudioFocusRequest focusRequest = player.audioManager().getLastAudioFocusRequest().audioFocusRequest;
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, focusRequest.getFocusGain());

		// PLAY on the playing sound starts it again from the start.
		player.idleFor(1000);
		player.send(ACTION + "PLAY", 0, null);
		assertTrue(service.isPlaying());
		assertEquals(0, service.getPosition());

		// From here five actions run, but only three new states are recorded. PAUSE_IF_PLAYING on
		// a paused sound and the second PLAY_IF_PAUSED on a playing one change nothing, and the
		// replay earlier added no state either, so five states are recorded in all.
		player.send(ACTION + "PAUSE", null, null);
		player.send(ACTION + "PAUSE_IF_PLAYING", null, null);
		player.send(ACTION + "PLAY_IF_PAUSED", null, null);
		player.send(ACTION + "PLAY_IF_PAUSED", null, null);
		player.send(ACTION + "PAUSE_IF_PLAYING", null, null);
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Paused"), player.states());
		assertSame(track, service.getCurrentItem());

		// STOP removes every notification and abandons the focus request made on play.
		player.send(ACTION + "STOP", null, null);
		assertTrue(service.isStopped());
		assertEquals(0, notifications.getAllNotifications().size());
		assertSame(focusRequest, player.audioManager().getLastAbandonedAudioFocusRequest());
	}

	@Test
	public void skipRewindAndUrlActions() {
		player.send(ACTION + "PLAY", 0, null);
		// SKIP and REWIND move to the next and the previous track and keep playing.
		player.send(ACTION + "SKIP", null, null);
		assertSame(player.playlist.getItem(1), service.getCurrentItem());
		assertTrue(service.isPlaying());
		player.send(ACTION + "REWIND", null, null);
		assertSame(player.playlist.getItem(0), service.getCurrentItem());
		assertTrue(service.isPlaying());

		Uri url = Uri.parse("file:///android_asset/Audio279669/sound.wav");
		// URL plays a uri outside the playlist. The now-playing text is its file name, sound.wav
		// here.
		player.send(ACTION + "URL", null, url);
		assertTrue(service.isPlaying());
		assertEquals(url.toString(), service.getCurrentItem().uri);
		assertEquals("sound.wav", service.getNowPlayingText());
	}
}
