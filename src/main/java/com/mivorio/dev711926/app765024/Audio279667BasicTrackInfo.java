/*
 * Shows the track info dialog for an item using only its own title and description. Before that it
 * closes the progress dialog and clears the owner's pending lookup task and item.
 */
package com.mivorio.dev711926.app765024;

final class Audio279667BasicTrackInfo
implements Runnable {
    final Audio279667 owner;
    final AudioItem item;

    Audio279667BasicTrackInfo(final Audio279667 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio279667.DIALOG_TRACK_INFO_PROGRESS);
        Audio279667.clearPendingInfoTask(owner);
        Audio279667.clearPendingInfoItem(owner);
        owner.trackInfoTitle = item.title;
        // Fields that a lookup would fill are blanked, so nothing from an earlier track remains.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio279667.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(Audio279667.DIALOG_TRACK_INFO);
    }
}
