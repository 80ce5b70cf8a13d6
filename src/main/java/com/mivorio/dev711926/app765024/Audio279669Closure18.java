package com.mivorio.dev711926.app765024;

final class Audio279669Closure18
implements Runnable {
    final Audio279669 owner;
    final AudioItem item;

    Audio279669Closure18(final Audio279669 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio279669.access$5100(owner);
        Audio279669.access$5300(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio279669.access$4900(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
