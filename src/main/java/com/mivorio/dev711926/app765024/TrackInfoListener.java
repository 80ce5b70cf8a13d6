/*
 * Callback that receives a TrackInfo through its one method, onTrackInfo.
 */
package com.mivorio.dev711926.app765024;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
