/*
 * Runs the three playlist managers' LOAD, EXPAND and SAVE actions through Robolectric-built
 * IntentServices and checks what they broadcast, the status they record and the playlist they keep
 * in static state. Each test goes through run, which builds the action name from the manager
 * class, starts the service, then polls the main looper until the expected number of broadcasts
 * has arrived or ten seconds pass. setUp registers one receiver for every manager's broadcasts and
 * clears each manager's static playlist first. Files go to the app's files directory, and assets
 * are opened to show each track path points at a real file.
 */
package com.mivorio.dev711926.app765024;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The LOAD, EXPAND and SAVE actions of the playlist managers, run through the real IntentServices. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.mivorio.dev711926.app765024.";
    private static final String X = P + "PlaylistManager.extra.";
    /**
     * Playlist file name in the app's files directory, shared by the Audio279667 tests.
     */
    private static final String FILE = "Audio279667_playlist.json";

    /**
     * Broadcasts in arrival order; synchronized, and run copies out the names while holding its
     * lock.
     */
    private final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter();
        // Each manager broadcasts under its screen's own prefix, e.g.
        // ...Audio279669.PlaylistManager.broadcast.PLAYLIST_SAVED, so fifteen actions are
        // registered.
        for (final String screen : new String[] {"Audio279667", "Audio279669", "Audio279670"}) {
            for (final String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(P + screen + ".PlaylistManager.broadcast." + b);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Clears the managers' static playlists so each test starts with none.
        Audio279667_PlaylistManager.setCachedPlaylist(null);
        Audio279669_PlaylistManager.setCurrentPlaylist(null);
        Audio279670_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Starts the manager with the action and waits for `count` broadcasts; returns their short names. */
    private List<String> run(final Class<? extends IntentService> manager, final String action, final Intent extras,
        final int count) throws InterruptedException {
        // E.g. Audio279667_PlaylistManager becomes Audio279667, whose prefix the action name
        // takes.
        final String screen = manager.getSimpleName().replace("_PlaylistManager", "");
        final Intent intent = new Intent(P + screen + ".PlaylistManager.action." + action).setClass(app, manager);
        intent.putExtras(extras);
        // Cleared just before starting, so only this action's broadcasts are counted and
        // statusExtra indexes from them.
        received.clear();
        // The broadcasts may arrive after startCommand returns, hence the wait below.
        Robolectric.buildIntentService(manager, intent).create().startCommand(0, 1);
        final long end = System.currentTimeMillis() + 10000;
        // Every 10 ms, idles the main looper so pending broadcasts reach the receiver, and gives
        // up after ten seconds.
        while (received.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        final List<String> names = new ArrayList<String>();
        synchronized (received) {
            for (final Intent i : received) {
                // Keeps the text after the last dot, e.g. PLAYLIST_SAVED.
                names.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
            }
        }
        // Too few broadcasts fails the test, listing those that did come.
        if (names.size() < count) {
            fail("broadcasts after " + action + ": " + names);
        }
        return names;
    }

    private String statusExtra(final int index) {
        return received.get(index).getStringExtra(X + "STATUS");
    }

    private static Intent extras(final String file) {
        return new Intent().putExtra(X + "FILENAME", file);
    }

    /**
     * The Audio279669 list, built as the screen builds it.
     */
    private Playlist screenPlaylist() {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Audio279669/playlist_765024_711926_279669";
        return expander.addTracks(app, R.array.Audio279669_track_files, R.array.Audio279669_track_titles,
            R.array.Audio279669_track_descriptions, R.array.Audio279669_track_types).build();
    }

    @Test
    public void expandReadsTheM3uOfTheAssetsThenSaves() throws Exception {
        // As Audio279667.startPlaylistExpand: an empty playlist with the screen's path, then EXPAND.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // An empty list but with the screen's asset path; EXPAND fills it from there.
        expander.path = "Audio279667/playlist_765024_711926_279667";
        Audio279667_PlaylistManager.setCachedPlaylist(expander.build());
        final Intent extras = extras(FILE)
            .putExtra(X + "FILES_RES_ID", R.array.Audio279667_track_files)
            .putExtra(X + "TITLES_RES_ID", R.array.Audio279667_track_titles)
            .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio279667_track_descriptions)
            .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio279667_track_types)
            .putExtra(X + "SAVE_AFTER_EXPANDING", true);

        // With SAVE_AFTER_EXPANDING, expanding is followed by a save in that order, and the
        // recorded status becomes SAVED.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(Audio279667_PlaylistManager.class, "EXPAND", extras, 2).toString());
        assertEquals(PlaylistStatus.SAVED, Audio279667_PlaylistManager.readStatus(app));
        final Playlist expanded = Audio279667_PlaylistManager.getCachedPlaylist();
        // The folder is the part of the path before the slash, Audio279667 here.
        assertEquals("Audio279667", expanded.folder);
        final String[] uris = {"tone_low.wav", "tone_mid.wav", "tone_high.wav", "bell.wav"};
        assertEquals(uris.length, expanded.size());
        // Each item's path is the folder plus its uri, and it must open as a non-empty asset.
        for (int i = 0; i < uris.length; i++) {
            final AudioItem item = expanded.getItem(i);
            assertEquals(uris[i], item.uri);
            assertEquals("Audio279667/" + uris[i], item.path);
            assertTrue(app.getAssets().openFd(item.path).getLength() > 0);
        }
        assertEquals("Tone 2", expanded.getItem(1).title);
        assertEquals("Three sine tones, low to high.", expanded.getItem(1).description);
        assertEquals("Bell", expanded.getItem(3).title);
        // The save wrote a non-empty file.
        assertTrue(new File(app.getFilesDir(), FILE).length() > 0);
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylistBack() throws Exception {
        final Playlist saved = screenPlaylist();
        // A non-default repeat mode, creator and current index, so the round trip has something to
        // lose.
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.creator = "creator";
        saved.setCurrentIndex(2);
        Audio279667_PlaylistManager.setCachedPlaylist(saved);
        assertEquals("[PLAYLIST_SAVED]", run(Audio279667_PlaylistManager.class, "SAVE", extras(FILE), 1).toString());
        assertEquals(PlaylistStatus.SAVED, Audio279667_PlaylistManager.readStatus(app));

        Audio279667_PlaylistManager.setCachedPlaylist(null);
        // A maximum age of 60000 ms, far above the time since the save, so the file counts as
        // fresh.
        final Intent load = extras(FILE).putExtra(X + "MAX_AGE_MILLISECS", 60000L);
        assertEquals("[PLAYLIST_LOADED]", run(Audio279667_PlaylistManager.class, "LOAD", load, 1).toString());
        assertEquals(PlaylistStatus.FRESH, Audio279667_PlaylistManager.readStatus(app));
        final Playlist loaded = Audio279667_PlaylistManager.getCachedPlaylist();
        // A new object equal by isIdenticalTo; its folder is Audio279669, taken from the
        // playlist's path, not from this manager's screen.
        assertTrue(loaded != saved && loaded.isIdenticalTo(saved));
        assertEquals("Audio279669", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("creator", loaded.creator);
        assertEquals("A bright chirp.", loaded.getItem(1).description);
        assertEquals("Audio279669/chirp.wav", loaded.getItem(1).path);
    }

    @Test
    public void loadWithoutAFreshPlaylistIsNotLoaded() throws Exception {
        // 50 ms is the greatest age a file may have and still load.
        final Intent load = extras(FILE).putExtra(X + "MAX_AGE_MILLISECS", 50L);
        assertEquals("[PLAYLIST_NOT_LOADED]", run(Audio279667_PlaylistManager.class, "LOAD", load, 1).toString());
        // No file yet gives NOT_FOUND.
        assertEquals("NOT_FOUND", statusExtra(0));

        new Playlist.PlaylistLoader(screenPlaylist()).write(app, FILE);
        // Sleeping 120 ms makes the written file older than 50 ms, so it is STALE and no playlist
        // is cached.
        Thread.sleep(120);
        assertEquals("[PLAYLIST_NOT_LOADED]", run(Audio279667_PlaylistManager.class, "LOAD", load, 1).toString());
        assertEquals("STALE", statusExtra(0));
        assertNull(Audio279667_PlaylistManager.getCachedPlaylist());

        // Overwriting leaves a new file that cannot be parsed, so the status is ERROR_LOADING
        // rather than STALE.
        final FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write("not a playlist".getBytes());
        out.close();
        assertEquals("[PLAYLIST_NOT_LOADED]", run(Audio279667_PlaylistManager.class, "LOAD", load, 1).toString());
        assertEquals("ERROR_LOADING", statusExtra(0));
    }

    @Test
    public void emptyFileNameIsAnError() throws Exception {
        // An empty file name makes both actions broadcast ERROR instead of their usual result,
        // with ERROR_LOADING or ERROR_SAVING as the status; the save's status is also read back
        // from storage.
        assertEquals("[ERROR]", run(Audio279667_PlaylistManager.class, "LOAD", extras(""), 1).toString());
        assertEquals("ERROR_LOADING", statusExtra(0));
        Audio279667_PlaylistManager.setCachedPlaylist(screenPlaylist());
        assertEquals("[ERROR]", run(Audio279667_PlaylistManager.class, "SAVE", extras(""), 1).toString());
        assertEquals("ERROR_SAVING", statusExtra(0));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio279667_PlaylistManager.readStatus(app));
    }

    @Test
    public void theOtherManagersExpandSaveAndLoad() throws Exception {
        // These two managers use setCurrentPlaylist, getCurrentPlaylist and getStatus, so m69
        // picks which class each call goes to.
        for (final String screen : new String[] {"Audio279669", "Audio279670"}) {
            final boolean m69 = "Audio279669".equals(screen);
            final Class<? extends IntentService> manager = m69 ? Audio279669_PlaylistManager.class : Audio279670_PlaylistManager.class;
            final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
            // Path screen/playlist, so the folder expected below is the screen name.
            expander.path = screen + "/playlist";
            if (m69) {
                Audio279669_PlaylistManager.setCurrentPlaylist(expander.build());
            } else {
                Audio279670_PlaylistManager.setCurrentPlaylist(expander.build());
            }
            final String file = screen + "_playlist.json";
            final Intent extras = extras(file).putExtra(X + "SAVE_AFTER_EXPANDING", true);
            for (final String[] e : new String[][] {{"FILES", "files"}, {"TITLES", "titles"}, {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}}) {
                // Resource ids looked up by name, e.g. Audio279670_track_titles for the titles of
                // Audio279670.
                extras.putExtra(X + e[0] + "_RES_ID", app.getResources().getIdentifier(screen + "_track_" + e[1], "array", app.getPackageName()));
            }
            assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(manager, "EXPAND", extras, 2).toString());
            // Loaded right after saving, well within 60000 ms.
            assertEquals("[PLAYLIST_LOADED]", run(manager, "LOAD", extras(file).putExtra(X + "MAX_AGE_MILLISECS", 60000L), 1).toString());
            final Playlist loaded = m69 ? Audio279669_PlaylistManager.getCurrentPlaylist() : Audio279670_PlaylistManager.getCurrentPlaylist();
            assertEquals(PlaylistStatus.FRESH, m69 ? Audio279669_PlaylistManager.getStatus(app) : Audio279670_PlaylistManager.getStatus(app));
            // Each of these lists holds three tracks, and the third must exist among the assets.
            assertEquals(3, loaded.size());
            assertEquals(screen, loaded.folder);
            assertTrue(app.getAssets().openFd(loaded.getItem(2).path).getLength() > 0);
        }
    }
}
