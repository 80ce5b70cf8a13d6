/*
 * Drives AudioService under Robolectric the way the screens do. The Player helper hosts the
 * service in an AppHost, records every media player created and every player broadcast in order,
 * and gives the service the Audio279669 track list. Tests then start the service with play, pause,
 * skip, rewind and stop actions through send, advance the main looper clock with idleFor to let
 * playback run or tracks end, and check the recorded STATE_CHANGED sequence, other broadcasts and
 * the service's own getters. Position follows the clock, so 1000 ms of idling while playing moves
 * the position by 1000.
 */
package com.mivorio.dev711926.app765024;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The jobs of AudioService, bound and started the way the screens do it, playing the Audio279669 screen's playlist. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefix of the app's action, broadcast and extra names.
	 */
	static final String P = "com.mivorio.dev711926.app765024.";
	/**
	 * Length in milliseconds each test track is expected to report; idling this long lets a
	 * playing track reach its end.
	 */
	static final int DURATION = 3000;

	/** A player service hosted as the app hosts it, with the screen's playlist and a receiver for its broadcasts. */
	static class Player<T extends AudioService> {
		final AppHost host;
		final Application app;
		/**
		 * Every received broadcast in arrival order, cleared only when a test does so itself.
		 */
		final List<Intent> broadcasts = new ArrayList<Intent>();
		/**
		 * One shadow per media player the service creates, oldest first, so the last is the most
		 * recently created.
		 */
		final List<ShadowMediaPlayer> mediaPlayers = new ArrayList<ShadowMediaPlayer>();
		final T service;
		final Playlist playlist;

		Player(Class<T> type) {
			host = new AppHost(type);
			app = host.app;
			// host.player is the service instance; the cast ties it to T.
			service = type.cast(host.player);
			// Recording starts before any play action, so the first media player created is at
			// index 0.
			ShadowMediaPlayer.setCreateListener((mp, shadow) -> mediaPlayers.add(shadow));
			// Listens for all five player broadcasts, which states and last then read from
			// broadcasts.
			IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
			for (String action : new String[] { "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR" }) {
				filter.addAction(P + "broadcast." + action);
			}
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			app.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					broadcasts.add(intent);
				}
			}, filter);
			playlist = screenPlaylist(app);
			// Replaces the service's playlist with the screen's list, so item indexes match the
			// track arrays.
			service.setPlaylist(playlist);
		}

		// Starts the service with an action, as the screens do.
		void send(String action, Integer trackIndex, Uri data) {
			// Explicit intent to the service class; every test here leaves data null.
			Intent intent = new Intent(action, data, app, service.getClass());
			// Without an index no TRACK_INDEX extra is sent, as with pause, skip, rewind and stop.
			if (trackIndex != null) {
				intent.putExtra(P + "extra.TRACK_INDEX", trackIndex.intValue());
			}
			app.startService(intent);
			// Runs the start command now, so a test can assert right after send.
			host.run();
		}

		void idleFor(int millis) {
			// Advances the main looper's clock by millis, running anything due in that time, such
			// as a track's end.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		}

		/**
		 * The STATE extra of each STATE_CHANGED broadcast in order, e.g. [Preparing, Playing]
		 * after one play.
		 */
		List<String> states() {
			List<String> states = new ArrayList<String>();
			for (Intent intent : broadcasts) {
				if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
					states.add(intent.getStringExtra(P + "extra.STATE"));
				}
			}
			return states;
		}

		/**
		 * The latest broadcast with that short name, or null if none came.
		 */
		Intent last(String broadcast) {
			Intent found = null;
			for (Intent intent : broadcasts) {
				if ((P + "broadcast." + broadcast).equals(intent.getAction())) {
					found = intent;
				}
			}
			return found;
		}

		ShadowAudioManager audioManager() {
			return shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
		}
	}

	// The playlist the Audio279669 screen builds from its track arrays.
	static Playlist screenPlaylist(Context context) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.path = "Audio279669/playlist_765024_711926_279669";
		return expander.addTracks(context, R.array.Audio279669_track_files, R.array.Audio279669_track_titles,
				R.array.Audio279669_track_descriptions, R.array.Audio279669_track_types).build();
	}

	private Player<AudioService> player;
	private AudioService service;

	@Before
	public void setUp() {
		// A new Player for each test, so broadcasts and media players start empty.
		player = new Player<AudioService>(AudioService.class);
		service = player.service;
	}

	@Test
	public void playActionPlaysTheTrackFromTheAssetsAndBroadcastsIt() {
		AudioItem track = player.playlist.getItem(1);
		// Play on index 1 prepares and then plays that track.
		player.send(service.getPlayAction(), 1, null);

		assertEquals(Arrays.asList("Preparing", "Playing"), player.states());
		Intent playing = player.last("STATE_CHANGED");
		// PLAYER_TYPE 0 is expected, and the broadcast's current item is compared with isSameItem
		// rather than by identity.
		assertEquals(0, playing.getIntExtra(P + "extra.PLAYER_TYPE", -1));
		assertTrue(track.isSameItem((AudioItem) playing.getParcelableExtra(P + "extra.CURRENT_ITEM")));
		assertEquals(track.title, player.last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
		assertNotNull(player.last("TRACK_CHANGED"));
		assertEquals(AudioService.PlayerState.Playing, service.getState());
		assertTrue(service.isPlaying() && service.isReady());
		assertEquals(track.title, service.getNowPlayingText());
		assertSame(track, service.getCurrentItem());
		assertEquals(1, player.playlist.getCurrentIndex());
		assertEquals(DURATION, service.getDuration());
		player.idleFor(1000);
		// After 1000 ms of idling the position is 1000, so it follows the clock from zero.
		assertEquals(1000, service.getPosition());
		// The audio focus is requested when playback starts.
		assertSame(service.audioFocusHelper, player.audioManager().getLastAudioFocusRequest().listener);
	}

	@Test
	public void pauseResumeSeekAndStop() {
		player.send(service.getPlayAction(), 0, null);
		player.idleFor(1000);
		player.send(service.getPauseAction(), null, null);
		// While paused, 500 ms of idling leaves the position at 1000.
		player.idleFor(500);
		assertTrue(service.isPaused());
		assertEquals(1000, service.getPosition());

		// Play on the paused track resumes it where it was.
		player.send(service.getPlayAction(), 0, null);
		// Resuming adds Paused and Playing with no second Preparing, and the position goes on from
		// 1000 to 1500.
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), player.states());
		player.idleFor(500);
		assertEquals(1500, service.getPosition());

		service.seekTo(2000);
		// idleFor(0) runs what seekTo posted without moving the clock, which delivers
		// POSITION_CHANGED.
		player.idleFor(0);
		assertEquals(2000, player.last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
		assertEquals(2000, service.getPosition());

		// Stop resets the position to 0 and the duration to -1 and gives up the audio focus.
		player.send(service.getStopAction(), null, null);
		assertTrue(service.isStopped());
		assertEquals(0, service.getPosition());
		assertEquals(-1, service.getDuration());
		assertFalse(service.isReady());
		// The audio focus is abandoned when playback stops.
		assertSame(service.audioFocusHelper, player.audioManager().getLastAbandonedAudioFocusListener());
		assertEquals(RequestState.NONE, service.focusState);
	}

	@Test
	public void pauseWhilePreparingLeavesTheTrackPausedOncePrepared() {
		// Each media player now takes 300 ms to prepare, so the pause below arrives while
		// preparing.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(DURATION, 300));
		player.send(service.getPlayAction(), 0, null);
		player.send(service.getPauseAction(), null, null);
		// Once prepared, the media player sits in PREPARED and the service reports paused, never
		// having sent Playing.
		player.idleFor(300);
		assertTrue(service.isPaused());
		assertEquals(ShadowMediaPlayer.State.PREPARED, player.mediaPlayers.get(0).getState());

		// Play resumes it.
		player.send(service.getPlayAction(), 0, null);
		// Playback starts from the beginning: 500 ms later the position is 500, and the states
		// show Paused straight after Preparing.
		player.idleFor(500);
		assertEquals(Arrays.asList("Preparing", "Paused", "Playing"), player.states());
		assertEquals(500, service.getPosition());
	}

	@Test
	public void skipAndRewindPlayTheNextAndPreviousTracks() {
		// Skip moves to index 1 and rewind back to 0, each leaving the new track playing.
		player.send(service.getPlayAction(), 0, null);
		player.send(service.getSkipAction(), null, null);
		assertEquals(1, player.playlist.getCurrentIndex());
		assertSame(player.playlist.getItem(1), service.getCurrentItem());
		assertTrue(service.isPlaying());

		player.send(service.getRewindAction(), null, null);
		assertEquals(0, player.playlist.getCurrentIndex());
		assertSame(player.playlist.getItem(0), service.getCurrentItem());
		assertTrue(service.isPlaying());
	}

	@Test
	public void completionFollowsTheRepeatMode() {
		// Index of the last track; playing it lets a test see what follows the end.
		int last = player.playlist.size() - 1;

		// Off: playback stops after the last track.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		player.send(service.getPlayAction(), last, null);
		// Idling DURATION lets the last track end; with repeat off the next state is Stopped.
		player.idleFor(DURATION);
		assertTrue(service.isStopped());
		assertEquals(Arrays.asList("Preparing", "Playing", "Stopped"), player.states());
		// The play button then sends the playlist's current index, -1: playback starts again from the first track.
		player.send(service.getPlayAction(), player.playlist.getCurrentIndex(), null);
		assertSame(player.playlist.getItem(0), service.getCurrentItem());
		assertTrue(service.isPlaying());

		// One track: the same track again.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		player.send(service.getPlayAction(), 1, null);
		// With ONE_TRACK the end of track 1 starts it again, so the index stays 1; the nine states
		// count everything since the test began, as broadcasts is never cleared here.
		player.idleFor(DURATION);
		assertTrue(service.isPlaying());
		assertEquals(1, player.playlist.getCurrentIndex());
		assertEquals(9, player.states().size());

		// All tracks: after the last, the first.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		player.send(service.getPlayAction(), last, null);
		// With ALL_TRACKS the end of the last track wraps to item 0.
		player.idleFor(DURATION);
		assertTrue(service.isPlaying());
		assertSame(player.playlist.getItem(0), service.getCurrentItem());
	}

	@Test
	public void completionFollowsTheShuffledOrder() {
		Playlist playlist = player.playlist;
		List<Integer> listOrder = new ArrayList<Integer>();
		for (int i = 0; i < playlist.size(); i++) {
			listOrder.add(i);
		}
		// Reshuffles until the order differs from the screen's list, so the not-equal check below
		// cannot fail when a shuffle happens to keep the list's order.
		do {
			playlist.shuffle();
		} while (playlist.hasSameOrder(screenPlaylist(player.app)));

		// Repeat off, from no current track: each track once, in an order other than the list's, then playback stops.
		playlist.setCurrentIndex(-1);
		// Allowing one track more than the list holds would catch a track played after the last.
		List<Integer> once = playAndLetEnd(playlist.size() + 1);
		assertTrue(service.isStopped());
		assertEquals(playlist.size(), once.size());
		// The same set of indexes, each once, in a different sequence.
		assertEquals(new HashSet<Integer>(listOrder), new HashSet<Integer>(once));
		assertNotEquals(listOrder, once);

		// Repeat all: the same order again, and again after the last track.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		List<Integer> twice = new ArrayList<Integer>(once);
		twice.addAll(once);
		// Twice the list's length, expected as the first pass repeated, with playback still
		// running after it.
		assertEquals(twice, playAndLetEnd(2 * playlist.size()));
		assertTrue(service.isPlaying());
	}

	// Presses play (on the current index, as the play button does) and lets up to count tracks end; returns those that played.
	private List<Integer> playAndLetEnd(int count) {
		// Each pass records the playlist index of the playing item, then idles one DURATION so it
		// ends; the loop stops early once nothing plays, so the result may be shorter than count.
		List<Integer> played = new ArrayList<Integer>();
		player.send(service.getPlayAction(), player.playlist.getCurrentIndex(), null);
		for (int i = 0; i < count && service.isPlaying(); i++) {
			played.add(player.playlist.indexOf(service.getCurrentItem()));
			player.idleFor(DURATION);
		}
		return played;
	}

	@Test
	public void errorsWhilePreparingBroadcastErrorAndStop() {
		// A track whose asset is missing can't be opened.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(player.app);
		// Asset path with no such file, so opening fails before preparing and the only state is
		// Stopped.
		expander.path = "Audio279669/missing";
		service.setPlaylist(expander.expand(new String[] { "no_such_sound.wav" }, new String[] { "Missing" },
				new String[] { "" }, new String[] { "audio/wav" }).build());
		player.send(service.getPlayAction(), 0, null);
		assertNotNull(player.last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertEquals(Arrays.asList("Stopped"), player.states());
		assertTrue(service.isStopped());

		// The media player reports an error before it is prepared.
		player.broadcasts.clear();
		// A 1000 ms preparation keeps the player preparing when the error is injected.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(DURATION, 1000));
		service.setPlaylist(player.playlist);
		player.send(service.getPlayAction(), 0, null);
		// The last media player created is the one just given the track.
		ShadowMediaPlayer preparing = player.mediaPlayers.get(player.mediaPlayers.size() - 1);
		preparing.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		// Lets any work posted by the error run before the checks.
		player.idleFor(1000);
		assertNotNull(player.last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertEquals(Arrays.asList("Preparing", "Stopped"), player.states());
		assertTrue(service.isStopped());
	}
}
