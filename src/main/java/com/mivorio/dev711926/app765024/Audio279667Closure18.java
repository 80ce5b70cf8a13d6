package com.mivorio.dev711926.app765024;

final class Audio279667Closure18
implements Runnable {
    final Audio279667 owner;
    final AudioItem item;

    Audio279667Closure18(final Audio279667 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio279667.access$5100(owner);
        Audio279667.access$5300(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio279667.access$4900(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
