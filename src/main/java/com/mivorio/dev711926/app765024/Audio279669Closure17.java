package com.mivorio.dev711926.app765024;

final class Audio279669Closure17
implements TrackInfoListener {
    final Audio279669 owner;
    final AudioItem item;

    Audio279669Closure17(final Audio279669 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio279669.access$5100(owner);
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
        Audio279669.access$4900(owner);
        owner.showingTrackInfo = true;
        Audio279669.access$5300(owner);
        owner.showDialog(2);
    }
}
