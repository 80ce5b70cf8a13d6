/*
 * Receives a track info lookup result and copies it, with the item's title and description, onto
 * the owner's fields, then shows the track info dialog in place of the progress one.
 */
package com.mivorio.dev711926.app765024;

final class Audio279667TrackInfoListener
implements TrackInfoListener {
    final Audio279667 owner;
    final AudioItem item;

    Audio279667TrackInfoListener(final Audio279667 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(Audio279667.DIALOG_TRACK_INFO_PROGRESS);
        Audio279667.clearPendingInfoTask(owner);
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty instead of null.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio279667.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        // Unlike the basic runnable, this clears the pending item only after the fields are
        // filled.
        Audio279667.clearPendingInfoItem(owner);
        owner.showDialog(Audio279667.DIALOG_TRACK_INFO);
    }
}
