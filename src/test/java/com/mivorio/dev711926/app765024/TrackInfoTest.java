/*
 * Checks the track-info dialog of three screens against a loopback HTTP server. setUp serves a
 * status page at /7.html, which can be held back on a latch, and a short fixed body at /song.mp3,
 * and it counts status requests. Tags for assets and URLs are planted in
 * ShadowMediaMetadataRetriever. Each test picks the info entry through the screen's own
 * context-menu code, polls the main looper until a showing dialog with a title view appears, and
 * reads its views. tearDown releases any held request, stops the server and clears the cached
 * playlist that screenWithRemoteTracks sets.
 */
package com.mivorio.dev711926.app765024;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The track-info lookups (asset tags, URL tags, Shoutcast 7.html), chosen from a row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The dialog joins its lines with the platform separator, so the expected strings use it too.
     */
    private static final String NL = System.getProperty("line.separator");

    private AppHost host;
    private HttpServer server;
    private ExecutorService executor;
    private String base;
    /**
     * Volatile because server threads read it while a test may replace it. The live-stream test
     * expects its values 7 and 5, 12, 100 and 128 as current listeners, peak, max and bitrate, and
     * Artist - Song as the song.
     */
    private volatile String statusPage = "<html><body>7,1,12,100,5,128,Artist - Song</body></html>";
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * Held requests wait on this latch for at most ten seconds. tearDown counts it down so no
     * handler thread is left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private volatile boolean holdStatus;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool();
        // A cached pool lets a held status request block one thread while other requests are still
        // served.
        server.setExecutor(executor);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Counted before any wait, so a test sees the request even while it is held.
                statusRequests.incrementAndGet();
                try {
                    if (holdStatus) {
                        release.await(10, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                reply(exchange, statusPage.getBytes("UTF-8"));
            }
        });
        server.createContext("/song.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0});
            }
        });
        server.start();
        // The screens bind the player; the host holds it (their binder holds it weakly).
        host = new AppHost();
        // Uses the loopback host address, so the URLs reach the server bound to that address.
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
        executor.shutdownNow();
        // The cached playlist is set through a static method. Clearing it keeps one test's remote
        // tracks out of the next test.
        Audio279667_PlaylistManager.setCachedPlaylist(null);
    }

    /**
     * Sends a 200 with the exact body length, then closes the body stream to finish the response.
     */
    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    @Test
    public void assetTrackShowsTheTagsReadFromItsFileDescriptor() throws Exception {
        Audio279669 screen = Robolectric.buildActivity(Audio279669.class).setup().get();
        // Tags are keyed by the same source the screen opens for this asset, so the values below
        // reach the screen's lookup.
        DataSource beep = assetSource(screen, "Audio279669/beep.wav");
        ShadowMediaMetadataRetriever.addMetadata(beep, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(beep, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Beeps");
        ShadowMediaMetadataRetriever.addMetadata(beep, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");

        chooseTrackInfo(screen, 0);
        Dialog info = awaitInfoDialog();
        assertEquals("Beep", text(info, R.id.title_text));
        assertEquals("Mivorio", text(info, R.id.artist_text));
        assertEquals("Beeps", text(info, R.id.album_text));
        assertEquals("2016", text(info, R.id.year_text));
        assertEquals("A middle C beep.", text(info, R.id.description_text));
        // An asset track hides the Shoutcast section.
        assertFalse(shown(info, R.id.shoutcast_text));

        // A track without tags shows its title and description alone. (Robolectric prepares a managed
        // dialog only when it creates it, so drop the shown one for the screen to build it anew.)
        info.dismiss();
        screen.removeDialog(2);
        // Chirp has no planted tags, so its artist and year views are hidden.
        chooseTrackInfo(screen, 1);
        info = awaitInfoDialog();
        assertEquals("Chirp", text(info, R.id.title_text));
        assertFalse(shown(info, R.id.artist_text));
        assertFalse(shown(info, R.id.year_text));
        assertEquals("A bright chirp.", text(info, R.id.description_text));
    }

    @Test
    public void infoAskedForBeforeARotationIsShownWhileThePlaylistIsStillLoading() throws Exception {
        ActivityController<Audio279669> controller = Robolectric.buildActivity(Audio279669.class).setup();
        // Info is chosen first. The playlist manager's stored status is then set to LOADING before
        // the recreate, so the new instance starts with its playlist still loading yet must still
        // show the info that was asked for.
        chooseTrackInfo(controller.get(), 0);
        controller.get().getSharedPreferences("com.mivorio.dev711926.app765024.Audio279669.PlaylistManager", Context.MODE_PRIVATE)
            .edit().putString("STATUS", "LOADING").commit();
        controller.recreate();
        // Robolectric keeps no managed dialog across it: prepare the progress dialog again, as Android does.
        controller.get().showDialog(3);
        assertEquals("Beep", text(awaitInfoDialog(), R.id.title_text));
    }

    @Test
    public void audio279670ShowsTheGenreAndTheFileUnderTheirOwnHeadings() throws Exception {
        Audio279670 screen = Robolectric.buildActivity(Audio279670.class).setup().get();
        DataSource dong = assetSource(screen, "Audio279670/dong.wav");
        ShadowMediaMetadataRetriever.addMetadata(dong, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(dong, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bells");
        ShadowMediaMetadataRetriever.addMetadata(dong, MediaMetadataRetriever.METADATA_KEY_YEAR, "2011");
        ShadowMediaMetadataRetriever.addMetadata(dong, MediaMetadataRetriever.METADATA_KEY_GENRE, "Dong Genre");

        chooseTrackInfo(screen, 1);
        Dialog info = awaitInfoDialog();
        assertEquals("Dong", text(info, R.id.title_text));
        assertEquals("Mivorio", text(info, R.id.artist_text));
        // On this screen the year row is relabelled Genre and the description row File, which
        // shows the asset path.
        assertEquals("Genre", text(info, R.id.year_heading));
        assertEquals("Dong Genre", text(info, R.id.year_text));
        assertEquals("File", text(info, R.id.description_heading));
        assertEquals("Audio279670/dong.wav", text(info, R.id.description_text));
    }

    @Test
    public void urlTrackShowsTheTagsReadFromItsUrl() throws Exception {
        Audio279667 screen = screenWithRemoteTracks();
        String url = base + "/song.mp3";
        // URL tags are keyed by the URL string itself.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        chooseTrackInfo(screen, 0);
        Dialog info = awaitInfoDialog();
        assertEquals("Song", text(info, R.id.title_text));
        assertEquals("Remote Artist", text(info, R.id.artist_text));
        assertEquals("Remote Album", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        // A plain URL track never asks for the status page.
        assertEquals(0, statusRequests.get());
    }

    @Test
    public void liveStreamShowsTheShoutcastStatusOfItsServer() throws Exception {
        Audio279667 screen = screenWithRemoteTracks();

        chooseTrackInfo(screen, 1);
        Dialog info = awaitInfoDialog();
        // For a stream, the title is followed by a blank line and the song from the status page.
        // The status lines go to the Shoutcast view, and the artist view is hidden.
        assertEquals("Radio" + NL + NL + "Artist - Song", text(info, R.id.title_text));
        assertEquals(screen.getString(R.string.metadata_status_online) + NL
            + screen.getString(R.string.metadata_current_listeners, 7, 5) + NL
            + screen.getString(R.string.metadata_peak_listeners, 12) + NL
            + screen.getString(R.string.metadata_max_listeners, 100) + NL
            + screen.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
        assertFalse(shown(info, R.id.artist_text));
        assertEquals(1, statusRequests.get());
        // A status page that parses leaves lastBadHtml null.
        assertNull(screen.lastBadHtml);
    }

    @Test
    public void badStatusPageIsRememberedAndNotFetchedAgain() throws Exception {
        // A page without the expected fields makes the screen record the stream's URL in
        // lastBadHtml and show the bare title.
        statusPage = "<html><body>This is not a Shoutcast server</body></html>";
        Audio279667 screen = screenWithRemoteTracks();

        chooseTrackInfo(screen, 1);
        Dialog info = awaitInfoDialog();
        assertEquals("Radio", text(info, R.id.title_text));
        assertFalse(shown(info, R.id.shoutcast_text));
        assertEquals(base + "/radio", screen.lastBadHtml);
        assertEquals(1, statusRequests.get());

        info.dismiss();
        // Choosing again shows the same dialog object and makes no second request, because the
        // recorded URL is not fetched again.
        chooseTrackInfo(screen, 1);
        assertTrue(awaitInfoDialog() == info);
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        // The status request blocks on the latch, so the lookup is still running when the progress
        // dialog is cancelled.
        holdStatus = true;
        Audio279667 screen = screenWithRemoteTracks();

        chooseTrackInfo(screen, 1);
        shadowOf(Looper.getMainLooper()).idle();
        TrackInfoTask task = screen.pendingInfoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());

        // Cancelling cancels the task and clears pendingInfoTask at once, before the held request
        // returns.
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertNull(screen.pendingInfoTask);
        assertFalse(progress.isShowing());

        // Releasing the request lets the task finish. The loop idles the main looper until the
        // task is finished or ten seconds pass.
        release.countDown();
        long end = System.currentTimeMillis() + 10000;
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        // The cancelled task shows no info: the flag stays false and no dialog appears after the
        // progress one.
        assertFalse(screen.showingTrackInfo);
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }

    /** Audio279667 after its playlist manager reports a loaded playlist of a URL track and a live stream. */
    private Audio279667 screenWithRemoteTracks() {
        Audio279667 screen = Robolectric.buildActivity(Audio279667.class).setup().get();
        // Expands a plain URL track and a stream entry into two items, with the folder taken from
        // the id before the slash.
        Playlist playlist = new Playlist.PlaylistExpander("Audio279667/remote", "Remote").expand(
            new String[] {base + "/song.mp3", base + "/radio"},
            new String[] {"Song", "Radio"},
            new String[] {"A remote song.", "A live stream."},
            new String[] {"audio/wav", "stream"}).build();
        Audio279667_PlaylistManager.setCachedPlaylist(playlist);
        // The loaded broadcast makes the screen take the cached playlist, and idling the looper
        // delivers it before the screen is returned.
        screen.sendBroadcast(new Intent(
            "com.mivorio.dev711926.app765024.Audio279667.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** The metadata source of an asset as the asset task opens it. */
    private static DataSource assetSource(Activity screen, String asset) throws IOException {
        // The shadow keys a file descriptor by its identity; key it by the asset's offset instead.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(java.io.FileDescriptor fd, long offset) {
                // Two descriptors for one asset share its offset, so the test's source and the
                // screen's source get the same key.
                return "asset@" + offset;
            }
        });
        AssetFileDescriptor afd = screen.getAssets().openFd(asset);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        return source;
    }

    /** Builds the row's context menu as the screen fills it and picks its track-info item. */
    private static void chooseTrackInfo(Activity screen, int position) {
        // Fills a fresh menu through the screen's own listener and passes the item with the info
        // label to onContextItemSelected, as a long-press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((PlaylistAdapter.OnTrackContextMenuListener) screen).onTrackContextMenu(menu, position);
        String label = screen.getString(R.string.audio_context_menu_track_info);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (label.contentEquals(item.getTitle())) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        fail("no track info item in the context menu");
    }

    /**
     * Polls for up to ten seconds, idling the main looper each round so background results get
     * posted. Only a showing dialog with a title view counts, which skips the progress dialog.
     */
    private static Dialog awaitInfoDialog() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(20);
        }
        fail("the track info dialog was not shown");
        return null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(Dialog dialog, int id) {
        // Any visibility other than VISIBLE, whether GONE or INVISIBLE, counts as not shown.
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
