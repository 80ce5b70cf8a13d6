/*
 * Exercises an audio screen end to end under Robolectric. Each test builds the screen class the
 * subclass names, most often waiting through the AppHost until its track list has rows, then acts
 * on views, menus and dialogs and checks both the views and the host's player. The constructor
 * fixes what every test expects: the screen's title, its track titles in list order, whether its
 * menu offers refresh, and a second screen used to see that play state and modes carry across. The
 * helpers open, play and click wrap the usual steps, and open must run before any helper that
 * reads screen.
 */
package com.mivorio.dev711926.app765024;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of an audio screen (Audio279667, Audio279669, Audio279670), each through the real screen, its track list,
 * its playlist manager and the bound AudioService. Subclasses name the screen and what it lists.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenTest<T extends MivorioActivity>
{
    private final Class<T> screenClass;
    /**
     * Second screen, built while this one is open, to check that play state and the shuffle and
     * repeat modes reach it.
     */
    private final Class<? extends MivorioActivity> otherScreenClass;
    private final int titleId;
    /**
     * Name of the playlist manager's preferences file, e.g.
     * com.mivorio.dev711926.app765024.Audio279667.PlaylistManager for Audio279667; one test writes
     * a STATUS there before the screen opens.
     */
    private final String managerName;
    /**
     * Whether the options menu has a refresh item; when false, the menu test only checks that
     * refresh is absent.
     */
    private final boolean expandable;
    /**
     * Expected row titles in list order, so a row index passed to play is also an index into this
     * list.
     */
    private final List<String> tracks;
    /**
     * A new host for each test; tests read the player through host.player.
     */
    AppHost host;
    /**
     * Set by open and again after recreate, since recreate replaces the instance that
     * controller.get returns.
     */
    ActivityController<T> controller;
    T screen;

    AudioScreenTest(Class<T> screenClass, Class<? extends MivorioActivity> otherScreenClass, int titleId,
                    boolean expandable, String... tracks)
    {
        this.screenClass = screenClass;
        this.otherScreenClass = otherScreenClass;
        this.titleId = titleId;
        this.managerName = "com.mivorio.dev711926.app765024." + screenClass.getSimpleName() + ".PlaylistManager";
        this.expandable = expandable;
        this.tracks = Arrays.asList(tracks);
    }

    @Before
    public void setUp()
    {
        host = new AppHost();
    }

    private void open()
    {
        // setup takes the activity through create, start and resume, but the rows may not be there
        // yet when it returns, so the wait below must come before any row lookup.
        controller = Robolectric.buildActivity(screenClass).setup();
        screen = controller.get();
        host.runUntil(() -> !AppHost.rowTitles(screen).isEmpty());
    }

    private void click(int id)
    {
        screen.findViewById(id).performClick();
    }

    private void play(int track)
    {
        // Clicks the row at that index, then waits until the player both plays and has that
        // track's title as its current item, so a caller can assert on the new track at once.
        AppHost.row(screen, track).performClick();
        host.runUntil(() -> host.player.isPlaying() && tracks.get(track).equals(host.player.getCurrentItem().title));
    }

    private SharedPreferences modes()
    {
        // Shuffle and repeat modes are read back from this preferences file, under PLAYLIST_MODE
        // and REPEAT_MODE, which is how the tests see them saved.
        return screen.getSharedPreferences("com.mivorio.dev711926.app765024.AudioActivity", Context.MODE_PRIVATE);
    }

    private int visibility(int id)
    {
        return screen.findViewById(id).getVisibility();
    }

    private static List<String> items(AlertDialog dialog)
    {
        List<String> items = new ArrayList<>();
        // Reads each adapter item's text in order, giving the dialog's entries as the user sees
        // them.
        for (int i = 0; i < shadowOf(dialog).getAdapter().getCount(); i++)
            items.add(shadowOf(dialog).getAdapter().getItem(i).toString());
        return items;
    }

    @Test
    public void opensWithItsTitleAndTracksHandsThemToThePlayerAndGoesUpToTheLauncher()
    {
        // Counted before opening, so only events logged while this screen opens are searched
        // below.
        int loggedBefore = com.flurry.android.FlurryAgent.getLoggedEvents().size();
        open();
        assertEquals(screen.getString(titleId), screen.getTitle().toString());
        assertEquals(tracks, AppHost.rowTitles(screen));
        assertEquals(tracks.size(), host.player.getPlaylist().size());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));

        // Expects a page_view event whose activity_type is the screen's title.
        assertTrue(com.flurry.android.FlurryAgent.getLoggedEvents().subList(loggedBefore, com.flurry.android.FlurryAgent.getLoggedEvents().size())
            .stream().anyMatch(e -> e.name.equals("page_view") && screen.getTitle().toString().equals(e.params.get("activity_type"))));
        assertTrue((screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The home button goes up to the launcher screen, MainActivity.
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowsButtonsAndSeekBarDriveThePlayerAndTheBarFollowsIt()
    {
        open();
        play(0);
        assertEquals(tracks.get(0), AppHost.text(screen, R.id.track_title));
        // Times show as minutes and seconds, and the track here is expected to last about three
        // seconds.
        assertEquals("0:03", AppHost.text(screen, R.id.time_total));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag to 1500 ms; host.run lets the seek reach the player
        // before its position is read, and 1500 ms shows as 0:01, so the seconds are truncated,
        // not rounded.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.run();
        assertEquals(1500, host.player.getPosition());
        assertEquals("0:01", AppHost.text(screen, R.id.time_current));

        click(R.id.pause);
        host.runUntil(() -> host.player.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // While paused the current time blinks: hidden after 500 ms, shown again after another 500
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        // Play resumes the same track rather than starting another.
        click(R.id.play);
        host.runUntil(() -> host.player.isPlaying());
        assertEquals(tracks.get(0), host.player.getCurrentItem().title);
        // Next and previous are checked by the title the screen shows, which moves to track 1 and
        // then back to track 0.
        click(R.id.next);
        host.runUntil(() -> host.player.isPlaying() && tracks.get(1).equals(AppHost.text(screen, R.id.track_title)));
        click(R.id.prev);
        host.runUntil(() -> host.player.isPlaying() && tracks.get(0).equals(AppHost.text(screen, R.id.track_title)));

        // Another screen, entered while this one plays, offers Play alone.
        MivorioActivity other = Robolectric.buildActivity(otherScreenClass).setup().get();
        // Lets the new screen receive the player's state before its buttons are read.
        host.run();
        assertEquals(View.VISIBLE, other.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void shuffleAndRepeatSwitchFromButtonsAndMenuAndHoldAcrossScreens()
    {
        open();
        ImageView shuffleIcon = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        // The off filter is kept so the click can be checked by the change alone, whatever the on
        // filter is.
        ColorFilter shuffleOff = shuffleIcon.getColorFilter();
        click(R.id.indicator_shuffle);
        assertNotEquals(shuffleOff, shuffleIcon.getColorFilter());
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The mode is saved under its enum name and also reaches the player.
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.player.getShuffleMode());

        // One click on repeat from its starting mode repeats the current song and shows the
        // repeat-one icon.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.player.getRepeatMode());
        ImageView repeatIcon = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeatIcon.getDrawable()).getCreatedFromResId());

        // The menu item sets repeat-all directly, changing both the saved mode and the icon.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeatIcon.getDrawable()).getCreatedFromResId());

        // A newly built other screen shows both modes checked in its menu, so the modes hold
        // across screens.
        Menu menu = shadowOf(Robolectric.buildActivity(otherScreenClass).setup().get()).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void optionsMenuSharesStopsRefreshesAndAnswersGoToCurrentTrack()
    {
        open();
        play(1);
        // Share sends the current track's title inside the listening_to text.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.getString(R.string.listening_to, tracks.get(1)), send.getStringExtra(Intent.EXTRA_TEXT));

        // After Stop there is no current track, so go-to-current-track only shows a toast.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.runUntil(() -> host.player.isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // Looked up before any click; null when the screen has no refresh item.
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        if (!expandable)
        {
            assertNull(refresh);
            return;
        }
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Refresh starts the playlist manager with its EXPAND action and expands the item's action
        // view until expansion ends, after which the rows are the same tracks.
        assertTrue(shadowOf(host.app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        assertTrue(refresh.isActionViewExpanded());
        host.runUntil(() -> !refresh.isActionViewExpanded());
        assertEquals(tracks, AppHost.rowTitles(screen));
    }

    @Test
    public void longPressOpensTheTrackMenuWhoseShareSendsTheTrack()
    {
        open();
        ListView list = AppHost.list(screen);
        // Long press on the second row opens the track menu as an AlertDialog, whose five items
        // are checked in order.
        assertTrue(list.getChildAt(1).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList(
            screen.getString(R.string.audio_context_menu_track_info),
            screen.getString(R.string.audio_context_menu_ringtone),
            screen.getString(R.string.audio_context_menu_notification_sound),
            screen.getString(R.string.audio_context_menu_alarm_sound),
            screen.getString(R.string.audio_context_menu_share)),
            items(menu));
        // Index 4 is Share, and the intent carries the long-pressed track's title.
        shadowOf(menu).clickOnItem(4);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.getString(R.string.listening_to, tracks.get(1)), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareWhileThePlaylistIsStillLoadingShowsTheNoPlaylistToast()
    {
        // Marks the playlist as still loading, in the manager's own preferences file, before the
        // screen starts.
        host.app.getSharedPreferences(managerName, Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
        screen = Robolectric.buildActivity(screenClass).setup().get();
        // A context item with group id 4, the position of Share in the track menu, selected
        // directly without a long press.
        RoboMenuItem share = new RoboMenuItem(0);
        share.setGroupId(4);
        assertTrue(screen.onContextItemSelected(share));
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        // No share intent is started.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void stoppedAfterThePlayerDisconnectedItUnbindsAndBindsAgainOnItsNextStart()
    {
        open();
        // The screen's binding; the next line simulates the service disconnecting from it.
        ServiceConnection connection = shadowOf(host.app).getBoundServiceConnections().get(0);
        connection.onServiceDisconnected(new ComponentName(host.app, AudioService.class));
        // Stopping after the disconnect still unbinds, leaving no bound connections.
        controller.pause().stop();
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        // Restarting binds again with the same connection object.
        controller.restart().resume();
        assertEquals(Arrays.asList(connection), shadowOf(host.app).getBoundServiceConnections());
    }

    @Test
    public void keepsItsStateAcrossAConfigurationChange()
    {
        open();
        play(1);
        // recreate builds a new activity instance, so screen is fetched again and its rows waited
        // for before checking that the list, the title and the playing state survived.
        controller.recreate();
        screen = controller.get();
        host.runUntil(() -> !AppHost.rowTitles(screen).isEmpty());
        assertEquals(tracks, AppHost.rowTitles(screen));
        assertEquals(tracks.get(1), AppHost.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertTrue(host.player.isPlaying());
    }
}
