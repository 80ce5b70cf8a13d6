/*
 * Fills the owner's track fields from the item alone, blanking artist, album, year and shoutcast.
 * It clears the pending lookup task and item, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev711926.app765024;

final class Audio279669BasicTrackInfo
implements Runnable {
    final Audio279669 owner;
    final AudioItem item;

    Audio279669BasicTrackInfo(final Audio279669 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio279669.clearPendingInfoTask(owner);
        Audio279669.clearPendingInfoItem(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio279669.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        // Dialog 2 is shown only after every field above is set.
        owner.showDialog(2);
    }
}
