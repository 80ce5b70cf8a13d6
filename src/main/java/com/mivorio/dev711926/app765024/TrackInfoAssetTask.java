/*
 * Reads an asset track's artist, album, year and genre on a background thread from its file
 * descriptor. It hands the result, or null if reading fails, to the listener on the UI thread.
 */
package com.mivorio.dev711926.app765024;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the app's assets.
 */
final class TrackInfoAssetTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    TrackInfoAssetTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset's descriptor can cover the whole packaged file, so the start offset and
            // length select just this track's bytes.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            // Any runtime failure, such as a source the retriever cannot read, yields null instead
            // of a crash.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing left to do with it.
            }
            try {
                // The task closes the descriptor it was given, so callers must not use it
                // afterwards.
                descriptor.close();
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
