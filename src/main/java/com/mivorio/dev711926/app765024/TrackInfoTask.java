package com.mivorio.dev711926.app765024;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The common base of the track-info lookups, so that a screen can hold and cancel whichever one is running.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        TrackInfo trackInfo = new TrackInfo();
        trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        trackInfo.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        trackInfo.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        return trackInfo;
    }
}
