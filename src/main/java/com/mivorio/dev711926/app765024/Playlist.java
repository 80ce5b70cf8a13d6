package com.mivorio.dev711926.app765024;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
* An ordered list of {@link AudioItem}s with a current track, a repeat mode and a shuffle mode.
*
* The playlist's folder is the asset folder of its screen (the first segment of
* {@link PlaylistExpander#path}); the uri of an asset track is relative to it.
* The track arrays of a screen give, for each entry, a file, a title, a description and a type:
* a MIME type such as audio/wav for a plain track, {@link #TYPE_M3U} for an M3U playlist that is expanded
* into its tracks, {@link #TYPE_STREAM} for a live stream.
*/
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the playlist moves on: the user asked for it, or the current track ended. */
    public enum AdvanceMethod { MANUAL, AUTOMATIC }

    public enum UpdateMode { AUTOMATIC }

    static final String TYPE_M3U = "audio/x-mpegurl";
    static final String TYPE_STREAM = "stream";

    /**
    * The application context, kept from the callers that hand one in. A manager builds its
    * expander from an id and a title alone, so this is where an M3U in the assets is read from.
    */
    private static volatile Context appContext;

    public String id;
    public String folder;
    public String title;
    public String creator;
    public String info;
    public String annotation;
    public String image;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex;
    /** The shuffled play order (item indexes), used while shuffleMode is SHUFFLE. */
    private int[] order;

    Playlist(final String id, final String folder, final String title, final List<AudioItem> items) {
        this.id = id;
        this.folder = folder;
        this.title = title;
        this.items = new ArrayList<AudioItem>(items);
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Tracks and the current track.
    //////////////////////////////////////////////////////////////////////////////////////////////////

    public int size() {
        return items.size();
    }

    /**
    * Returns the item at the index, or null when the index is not valid.
    */
    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(final int index) {
        return (index >= 0) && (index < items.size());
    }

    /**
    * Returns the index of the current track, -1 when there is none.
    */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(final int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(final int index) {
        return index == currentIndex;
    }

    /**
    * Returns the key the audio cache keeps the track under (its uri), or null for an invalid index.
    */
    public String getItemKey(final int index) {
        final AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
    * Returns the index of the first item that is the same item (same uri and title), or -1.
    */
    public int indexOf(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
    * Returns the index of the first item with this uri, or -1.
    */
    public int indexOfUri(final String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (equal(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Moving through the playlist.
    //////////////////////////////////////////////////////////////////////////////////////////////////

    /**
    * Moves to the next track of the play order (the shuffled order while shuffleMode is SHUFFLE).
    * When the current track ends (AUTOMATIC), ONE_TRACK keeps it current. After the last track the
    * playlist wraps to the first one unless the repeat mode is OFF; then a MANUAL step stays on the
    * last track and an AUTOMATIC step leaves no current track (index -1): playback is over.
    */
    public void next(final AdvanceMethod method) {
        if ((method == AdvanceMethod.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return;
        }
        currentIndex = step(1, method == AdvanceMethod.AUTOMATIC);
    }

    /**
    * Moves to the previous track of the play order; before the first track it wraps to the last
    * one unless the repeat mode is OFF, in which case it stays.
    */
    public void previous() {
        currentIndex = step(-1, false);
    }

    /**
    * Makes a new shuffled play order that starts with the current track and sets shuffleMode
    * to SHUFFLE. Setting shuffleMode back to SEQUENTIAL restores the list's own order.
    */
    public void shuffle() {
        final List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes);
        if (isValidIndex(currentIndex)) {
            indexes.remove(Integer.valueOf(currentIndex));
            indexes.add(0, currentIndex);
        }
        order = new int[indexes.size()];
        for (int k = 0; k < order.length; k++) {
            order[k] = indexes.get(k);
        }
        shuffleMode = ShuffleMode.SHUFFLE;
    }

    private int step(final int direction, final boolean endsPlayback) {
        final int n = items.size();
        if (n == 0) {
            return -1;
        }
        if ((shuffleMode == ShuffleMode.SHUFFLE) && ((order == null) || (order.length != n))) {
            shuffle();
        }
        int position = -1;
        for (int k = 0; k < n; k++) {
            if (orderAt(k) == currentIndex) {
                position = k;
            }
        }
        if (position == -1) {
            return orderAt(direction > 0 ? 0 : n - 1);
        }
        int target = position + direction;
        if ((target < 0) || (target >= n)) {
            if (repeatMode == RepeatMode.OFF) {
                return endsPlayback ? -1 : currentIndex;
            }
            target = (target + n) % n;
        }
        return orderAt(target);
    }

    /** The item index at a position of the play order. */
    private int orderAt(final int position) {
        if ((shuffleMode == ShuffleMode.SHUFFLE) && (order != null) && (order.length == items.size())) {
            return order[position];
        }
        return position;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Comparing playlists.
    //////////////////////////////////////////////////////////////////////////////////////////////////

    /**
    * Returns whether the other playlist is the same playlist (same id), whatever its state.
    */
    public boolean isSameAs(final Playlist other) {
        return (other != null) && equal(id, other.id);
    }

    /**
    * Returns whether the other playlist is this one or a copy of it: same id, same items in the
    * same play order and the same current track.
    */
    public boolean isIdenticalTo(final Playlist other) {
        if (other == this) {
            return true;
        }
        if (!isSameAs(other) || (other.currentIndex != currentIndex) || !hasSameOrder(other)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameItem(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
    * Returns whether both playlists play the same tracks (by key) in the same order.
    */
    public boolean hasSameOrder(final Playlist other) {
        if ((other == null) || (other.size() != size())) {
            return false;
        }
        for (int k = 0; k < items.size(); k++) {
            if (!equal(getItemKey(orderAt(k)), other.getItemKey(other.orderAt(k)))) {
                return false;
            }
        }
        return true;
    }

    /**
    * Called by the screens before they compare the service's playlist with a loaded one.
    * A playlist holds no state that needs checking there, so this does nothing.
    */
    public static void checkState() {
    }

    /**
    * Returns whether an entry of the track arrays is itself a playlist (an M3U) to expand.
    */
    public static boolean isExpandable(final Context context, final int typesRes, final int filesRes) {
        remember(context);
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(typesRes);
        final String[] files = res.getStringArray(filesRes);
        for (int i = 0; (i < types.length) && (i < files.length); i++) {
            if (TYPE_M3U.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    private static void remember(final Context context) {
        if (context != null) {
            final Context app = context.getApplicationContext();
            appContext = (app != null) ? app : context;
        }
    }

    private static boolean equal(final String a, final String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    /** The first segment of a path such as "Audio279667/playlist_765024_711926_279667". */
    private static String folderOf(final String path) {
        if (path == null) {
            return "";
        }
        final int slash = path.indexOf('/');
        return (slash < 0) ? "" : path.substring(0, slash);
    }

    private static String assetPath(final String folder, final String file) {
        return "".equals(folder) ? file : folder + "/" + file;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Building a playlist.
    //////////////////////////////////////////////////////////////////////////////////////////////////

    /**
    * Builds a playlist from a screen's track arrays: {@link #addTracks} takes each entry as a track,
    * {@link #expand} also replaces each M3U entry by the tracks it lists. The playlist's id is the
    * given id, or else the path.
    */
    public static class PlaylistExpander {
        public String path;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        public String creator;
        public String info;
        public String annotation;
        public String image;

        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean running = false;
        private volatile boolean done = false;
        private volatile boolean failed = false;
        private volatile boolean cancelled = false;

        public PlaylistExpander(final Context context) {
            this(null, null);
            remember(context);
        }

        public PlaylistExpander(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        /**
        * Adds each entry of the arrays as one track, without expanding.
        */
        public PlaylistExpander addTracks(final Context context, final int filesRes, final int titlesRes,
        final int descriptionsRes, final int typesRes) {
            remember(context);
            final Resources res = context.getResources();
            final String[] files = res.getStringArray(filesRes);
            final String[] titles = res.getStringArray(titlesRes);
            final String[] descriptions = res.getStringArray(descriptionsRes);
            final String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(track(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        /**
        * Adds the entries, reading each M3U entry (from the playlist's asset folder, or from its URL)
        * and adding the tracks it lists instead. When an M3U can't be read, {@link #build()} gives null.
        */
        public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions,
        final String[] types) {
            running = true;
            try {
                for (int i = 0; (i < files.length) && !cancelled; i++) {
                    if (TYPE_M3U.equals(types[i])) {
                        addM3u(files[i], titles[i], descriptions[i]);
                    } else {
                        items.add(track(files[i], titles[i], descriptions[i], types[i]));
                    }
                }
            } catch (final IOException ioex) {
                ioex.printStackTrace();
                failed = true;
            } finally {
                running = false;
                done = true;
            }
            return this;
        }

        /**
        * Returns the playlist, or null when the expansion failed or was cancelled.
        */
        public Playlist build() {
            if (cancelled || failed) {
                return null;
            }
            final String playlistId = (id != null) ? id : path;
            final String playlistFolder = folder();
            for (final AudioItem item : items) {
                if (item.isAsset()) {
                    item.path = assetPath(playlistFolder, item.uri);
                }
            }
            final Playlist playlist = new Playlist(playlistId, playlistFolder, title, items);
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Returns whether {@link #expand} is at work. */
        public boolean isRunning() {
            return running;
        }

        /** Returns whether {@link #expand} has yet to start. */
        public boolean isPending() {
            return !running && !done && !cancelled;
        }

        private String folder() {
            return folderOf((path != null) ? path : id);
        }

        private static AudioItem track(final String file, final String title, final String description,
        final String type) {
            return new AudioItem(file, title, description,
                TYPE_STREAM.equals(type) ? AudioItem.Source.STREAM : AudioItem.Source.FILE);
        }

        /**
        * Adds the tracks of an M3U: one uri per line, '#' lines and blank lines skipped.
        * A relative uri is taken relative to the M3U itself.
        */
        private void addM3u(final String file, final String title, final String description) throws IOException {
            final InputStream in;
            if (AudioItem.isUrl(file)) {
                in = new URL(file).openStream();
            } else {
                final Context context = appContext;
                if (context == null) {
                    throw new FileNotFoundException(file);
                }
                in = context.getAssets().open(assetPath(folder(), file));
            }
            final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                int count = 0;
                String line;
                while (((line = reader.readLine()) != null) && !cancelled) {
                    line = line.trim();
                    if ((line.length() == 0) || line.startsWith("#")) {
                        continue;
                    }
                    count++;
                    items.add(new AudioItem(resolve(file, line), title + " " + count, description, AudioItem.Source.FILE));
                }
            } finally {
                reader.close();
            }
        }

        private static String resolve(final String m3u, final String uri) throws IOException {
            if (AudioItem.isUrl(uri)) {
                return uri;
            }
            if (AudioItem.isUrl(m3u)) {
                return new URL(new URL(m3u), uri).toString();
            }
            final int slash = m3u.lastIndexOf('/');
            return (slash < 0) ? uri : m3u.substring(0, slash + 1) + uri;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Reading and writing a playlist.
    //////////////////////////////////////////////////////////////////////////////////////////////////

    /**
    * Reads a playlist from, or writes it to, a JSON file in the app's private files.
    * The file keeps the time it was written, which {@link #read} puts in {@link #timestamp}.
    */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.IDLE;
        /** When the playlist was written, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
        * Reads the playlist file.
        *
        * @throws FileNotFoundException when there is no such file
        * @throws IOException when it can't be read or holds no playlist
        */
        public void read(final Context context, final String fileName) throws IOException {
            remember(context);
            state = LoaderState.READING;
            boolean ok = false;
            try {
                final JSONObject json = new JSONObject(readText(context.openFileInput(fileName)));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                ok = true;
            } catch (final JSONException | IllegalArgumentException ex) {
                throw new IOException("Not a playlist: " + fileName, ex);
            } finally {
                if (state == LoaderState.READING) {
                    state = ok ? LoaderState.DONE : LoaderState.FAILED;
                }
            }
        }

        /**
        * Writes the playlist to the file, replacing it.
        */
        public void write(final Context context, final String fileName) throws IOException {
            remember(context);
            state = LoaderState.WRITING;
            boolean ok = false;
            try {
                final JSONObject json = toJson(playlist);
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                final OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                ok = true;
            } catch (final JSONException jex) {
                throw new IOException("Can't write playlist " + fileName, jex);
            } finally {
                if (state == LoaderState.WRITING) {
                    state = ok ? LoaderState.DONE : LoaderState.FAILED;
                }
            }
        }

        /**
        * Returns the playlist read (or the one given to write).
        */
        public Playlist getPlaylist(final Context context) {
            remember(context);
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /** Returns whether it is reading. */
        public boolean isRunning() {
            return state == LoaderState.READING;
        }

        public boolean isSaving() {
            return state == LoaderState.WRITING;
        }

        private static String readText(final InputStream in) throws IOException {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                final byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            return bytes.toString("UTF-8");
        }

        private static JSONObject toJson(final Playlist playlist) throws JSONException {
            final JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("folder", playlist.folder);
            json.put("title", playlist.title);
            json.put("creator", playlist.creator);
            json.put("info", playlist.info);
            json.put("annotation", playlist.annotation);
            json.put("image", playlist.image);
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("currentIndex", playlist.currentIndex);
            final JSONArray items = new JSONArray();
            for (final AudioItem item : playlist.items) {
                final JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("path", item.path);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                o.put("source", item.source.name());
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(final JSONObject json) throws JSONException {
            final List<AudioItem> items = new ArrayList<AudioItem>();
            final JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                final JSONObject o = array.getJSONObject(i);
                final AudioItem item = new AudioItem();
                item.uri = o.optString("uri", null);
                item.title = o.optString("title", null);
                item.description = o.optString("description", null);
                item.path = o.optString("path", null);
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                item.source = AudioItem.Source.valueOf(o.getString("source"));
                items.add(item);
            }
            final Playlist playlist = new Playlist(json.optString("id", null), json.optString("folder", null),
                json.optString("title", null), items);
            playlist.creator = json.optString("creator", null);
            playlist.info = json.optString("info", null);
            playlist.annotation = json.optString("annotation", null);
            playlist.image = json.optString("image", null);
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.currentIndex = json.getInt("currentIndex");
            return playlist;
        }
    }
}
