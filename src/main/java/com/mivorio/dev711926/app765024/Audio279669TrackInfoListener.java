/*
 * Copies a track info lookup result, or empty strings when it is null, onto the owner's track
 * fields along with the item's title and description, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev711926.app765024;

final class Audio279669TrackInfoListener
implements TrackInfoListener {
    final Audio279669 owner;
    final AudioItem item;

    Audio279669TrackInfoListener(final Audio279669 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio279669.clearPendingInfoTask(owner);
        owner.trackTitle = item.title;
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio279669.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        // The pending item is cleared only after the fields are filled, whereas the basic runnable
        // clears it first.
        Audio279669.clearPendingInfoItem(owner);
        owner.showDialog(2);
    }
}
