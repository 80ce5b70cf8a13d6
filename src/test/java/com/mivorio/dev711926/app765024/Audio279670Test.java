package com.mivorio.dev711926.app765024;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The jobs of the third audio screen, through the real screen, adapter and bound AudioService. */
@RunWith(RobolectricTestRunner.class)
public final
class Audio279670Test {
	private static final String P = "com.mivorio.dev711926.app765024";

	private Application app;
	private AudioService player;
	private ActivityController<Audio279670> controller;
	private Audio279670 screen;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(aSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		player = Robolectric.buildService(AudioService.class).create().get();
		// only the screen's START intent binds the player
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(P + ".audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), player.onBind(new Intent()));
		controller = Robolectric.buildActivity(Audio279670.class).setup();
		screen = controller.get();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the intents the screen started to the player, as Android would, and runs the looper */
	private void deliver() {
		idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
				player.onStartCommand(intent, 0, 1);
			}
		}
		idle();
	}

	private ListView list() {
		return (ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
	}

	private View row(final int aPosition) {
		return list().getChildAt(aPosition);
	}

	private String text(final int aId) {
		return ((TextView) screen.findViewById(aId)).getText().toString();
	}

	private int visibility(final int aId) {
		return screen.findViewById(aId).getVisibility();
	}

	@Test
	public void opensWithTitleAndRowsAndBindsThePlayer() {
		assertEquals("Sound Collection 3", screen.getTitle().toString());
		assertEquals(3, list().getChildCount());
		final String[] titles = {"Ding", "Dong", "Blip"};
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.title)).getText().toString());
		}
		// bound: the player holds the screen's playlist of its asset folder
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		assertEquals(3, player.getPlaylist().size());
		assertEquals("Audio279670", player.getPlaylist().folder);
	}

	@Test
	public void rowTapPlaysAndTheControlsDriveAndFollowThePlayer() {
		row(1).performClick();
		deliver();
		assertEquals(AudioService.PlayerState.Playing, player.getState());
		assertEquals("Dong", player.getCurrentItem().title);
		assertEquals("Dong", text(R.id.track_title));
		assertEquals("0:03", text(R.id.time_total));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		assertEquals(View.GONE, visibility(R.id.play));

		screen.findViewById(R.id.next).performClick();
		deliver();
		assertEquals("Blip", text(R.id.track_title));
		screen.findViewById(R.id.prev).performClick();
		deliver();
		assertEquals("Dong", player.getCurrentItem().title);

		final SeekBar seekBar = screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		idle();
		assertEquals(2000, player.getPosition());
		assertEquals("0:02", text(R.id.time_current));

		screen.findViewById(R.id.pause).performClick();
		deliver();
		assertEquals(AudioService.PlayerState.Paused, player.getState());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		// paused: the current time blinks
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		final int first = visibility(R.id.time_current);
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertTrue(first != visibility(R.id.time_current));

		screen.findViewById(R.id.play).performClick();
		deliver();
		assertEquals(AudioService.PlayerState.Playing, player.getState());
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatSwitchAndPersistAcrossScreens() {
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
		screen.findViewById(R.id.indicator_repeat).performClick();
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_one_black_24dp,
				shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable())
						.getCreatedFromResId());

		// another screen starts with the modes kept in the shared preferences
		final Audio279670 other = Robolectric.buildActivity(Audio279670.class).setup().get();
		final Menu menu = shadowOf(other).getOptionsMenu();
		other.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		assertEquals("SHUFFLE", other.getSharedPreferences(P + ".AudioActivity", Context.MODE_PRIVATE)
				.getString("PLAYLIST_MODE", null));
	}

	@Test
	public void optionsMenuSharesStopsAndHasNoRefreshForAPlainPlaylist() {
		final Menu menu = shadowOf(screen).getOptionsMenu();
		assertNull(menu.findItem(R.id.refresh));
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());

		row(2).performClick();
		deliver();
		shadowOf(screen).clickMenuItem(R.id.share);
		final Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Blip", send.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(screen).clickMenuItem(R.id.stop);
		deliver();
		assertEquals(AudioService.PlayerState.Stopped, player.getState());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void contextMenuSharesTheTrackAndWantsAPlaylist() {
		final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(0).createContextMenu(menu);
		assertEquals("Ding", menu.getHeaderTitle().toString());
		MenuItem share = null;
		for (int i = 0; i < menu.size(); i++) {
			if ("Share".equals(menu.getItem(i).getTitle().toString())) {
				share = menu.getItem(i);
			}
		}
		assertTrue(screen.onContextItemSelected(share));
		assertEquals("Listening to Ding", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		// a screen opened while its manager is still loading has no playlist yet
		app.getSharedPreferences(P + ".Audio279670.PlaylistManager", Context.MODE_PRIVATE)
				.edit().putString("STATUS", "LOADING").commit();
		final Audio279670 loading = Robolectric.buildActivity(Audio279670.class).setup().get();
		assertTrue(loading.onContextItemSelected(new ContextMenuBuilder(loading).add(4, 0, 0, "Share")));
		assertEquals("No playlist is loaded.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void recreateKeepsTheStatusTextAndRebinds() {
		row(0).performClick();
		deliver();
		// an error from the player shows in the title line; the saved state brings it back
		app.sendBroadcast(new Intent(P + ".broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(P + ".extra.ERROR_MESSAGE", "Broken pipe"));
		idle();
		assertEquals("Broken pipe", text(R.id.track_title));

		screen = controller.recreate().get();
		idle();
		assertEquals("Broken pipe", text(R.id.track_title));
		assertEquals(3, list().getChildCount());
		assertEquals(View.VISIBLE, visibility(R.id.pause));
	}
}
