/*
 * Exercises Playlist's navigation and its M3U expansion under Robolectric. A helper builds
 * playlists of numbered FILE tracks. One test walks next and previous through each repeat mode.
 * Another shuffles and checks that manual next visits every index once before coming back, then
 * returns to plain order. The last serves an M3U from a loopback HTTP server and expands it
 * together with a live-stream entry, then checks that a missing list makes build return null.
 */
package com.mivorio.dev711926.app765024;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The rules of Playlist that the screens and the player use, and the expanding of an M3U from a URL. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds n FILE items with uris t0.wav, t1.wav and so on and titles T0, T1 and so on. For
     * example, n = 3 gives T0, T1 and T2, so index 2 reads back as T2. Only the id and the count
     * vary; the other constructor arguments stay fixed.
     */
    private static Playlist playlist(final String id, final int n) {
        final List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < n; i++) {
            items.add(new AudioItem("t" + i + ".wav", "T" + i, "", AudioItem.Source.FILE));
        }
        return new Playlist(id, "F", "title", items);
    }

    /** OFF: no wrap; a manual next stays on the last track, the end of the last track ends playback (-1). */
    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        final Playlist p = playlist("a", 3);
        // In the default mode, previous at index 0 stays at 0 instead of wrapping to the end.
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        p.next(Playlist.AdvanceMethod.MANUAL);
        p.next(Playlist.AdvanceMethod.MANUAL);
        assertEquals(2, p.getCurrentIndex());
        assertEquals("T2", p.getCurrentItem().title);
        // A manual next on the last of three tracks stays at 2. The automatic advance at its end
        // moves to -1 and leaves no current item.
        p.next(Playlist.AdvanceMethod.MANUAL);
        assertEquals(2, p.getCurrentIndex());
        p.next(Playlist.AdvanceMethod.AUTOMATIC);
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
        // From -1, a manual next starts again at 0.
        p.next(Playlist.AdvanceMethod.MANUAL);
        assertEquals(0, p.getCurrentIndex());

        // ONE_TRACK repeats the track only on an automatic advance; a manual next still moves on
        // from 0 to 1.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.next(Playlist.AdvanceMethod.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());
        p.next(Playlist.AdvanceMethod.MANUAL);
        assertEquals(1, p.getCurrentIndex());

        // ALL_TRACKS wraps both ways: an automatic next from 2 goes to 0, and previous from 0 goes
        // back to 2.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        p.next(Playlist.AdvanceMethod.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffleMakesAnOrderThatNextFollowsUntilSequentialRestoresIt() {
        final Playlist p = playlist("a", 8);
        final Playlist plain = playlist("a", 8);
        // hasSameOrder compares playing orders, so two fresh playlists of the same size match.
        assertTrue(p.hasSameOrder(plain));
        p.setCurrentIndex(5);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Shuffling keeps the current index at 5 while it fixes a new order for next and previous
        // to follow.
        p.shuffle();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, p.shuffleMode);
        assertEquals(5, p.getCurrentIndex());

        final List<Integer> visited = new ArrayList<Integer>();
        for (int i = 0; i < 8; i++) {
            visited.add(p.getCurrentIndex());
            p.next(Playlist.AdvanceMethod.MANUAL);
        }
        // Eight distinct indexes in eight steps means the shuffled order covers each track exactly
        // once before wrapping back to 5.
        assertEquals(8, new HashSet<Integer>(visited).size());
        assertEquals(5, p.getCurrentIndex());
        p.previous();
        assertEquals(visited.get(7), Integer.valueOf(p.getCurrentIndex()));
        assertTrue(p.hasSameOrder(p));
        assertFalse(p.hasSameOrder(plain));

        // Assigning the field directly, with no method call, is enough for hasSameOrder and next
        // to use the plain order again, so next from 6 is 7.
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertTrue(p.hasSameOrder(plain));
        p.setCurrentIndex(6);
        p.next(Playlist.AdvanceMethod.MANUAL);
        assertEquals(7, p.getCurrentIndex());
    }

    @Test
    public void expandReadsAnM3uFromAUrlAndFailsOnAMissingOne() throws Exception {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Any path under /lists/ reaches this handler. Only a path ending in /radio.m3u gets the
        // body with status 200; any other path gets a 404.
        server.createContext("/lists/", new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws IOException {
                // The body holds a header line, a relative entry, a blank line, an info line and
                // an absolute URL. The test expects exactly two tracks from it.
                final byte[] body = "#EXTM3U\na.wav\n\n#EXTINF:1,b\nhttp://example.invalid/b.wav\n".getBytes("UTF-8");
                final boolean found = exchange.getRequestURI().getPath().endsWith("/radio.m3u");
                // A length of -1 sends the 404 with no body, which is why nothing is written in
                // that case.
                exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
                if (found) {
                    final OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
                exchange.close();
            }
        });
        server.start();
        try {
            final String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/";
            // The four parallel arrays give uri, title, description and type per entry. The
            // audio/x-mpegurl entry is fetched and replaced by its two tracks, and the stream
            // entry stays one item, for three items in all.
            final Playlist p = new Playlist.PlaylistExpander("Audio279667/x", "t").expand(
                new String[] {base + "radio.m3u", "live"}, new String[] {"Radio", "Live"}, new String[] {"d", "e"},
                new String[] {"audio/x-mpegurl", "stream"}).build();
            // The folder is the id up to the slash, so Audio279667/x gives Audio279667.
            assertEquals("Audio279667", p.folder);
            assertEquals(3, p.size());
            // The relative a.wav is resolved against the list's own URL, and its title is the
            // entry's title plus its number, Radio 1.
            assertEquals(base + "a.wav", p.getItem(0).uri);
            assertEquals("Radio 1", p.getItem(0).title);
            assertEquals("http://example.invalid/b.wav", p.getItem(1).uri);
            assertTrue(p.getItem(2).source.isLiveStream());

            // A 404 for the only entry makes build return null rather than an empty playlist.
            assertNull(new Playlist.PlaylistExpander("Audio279667/x", "t").expand(new String[] {base + "gone.m3u"},
                new String[] {"Gone"}, new String[] {""}, new String[] {"audio/x-mpegurl"}).build());
        } finally {
            // Stopping in finally with no delay frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
