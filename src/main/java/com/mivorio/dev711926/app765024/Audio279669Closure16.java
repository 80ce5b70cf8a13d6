package com.mivorio.dev711926.app765024;

final class Audio279669Closure16 implements MetadataFetchTask.TrackLookupListener {
    final Audio279669 owner;
    final AudioItem item;

    Audio279669Closure16(final Audio279669 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        Audio279669.access$3100(owner, item, metadata);
    }

    @Override
    public final void onFetchStatus(String html, int responseCode) {
        switch (responseCode) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
