/*
 * Reads the tags of the track at the first URL on a background thread and passes them, or null if
 * reading fails, to the listener on the UI thread.
 */
package com.mivorio.dev711926.app765024;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a URL.
 */
final class TrackInfoNetworkTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    TrackInfoNetworkTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map means the request carries no extra headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            // A URL the retriever cannot open or read ends up here as null.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing left to do with it.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
