/*
 * Relays the result of a stream-metadata lookup for one track back to its Audio279667 screen.
 * Metadata goes to the screen's static showTrackInfoFor, and a network or bad-HTML status stores
 * the failing URL in the screen's lastBadHtml.
 */
package com.mivorio.dev711926.app765024;

final class Audio279667MetadataListener implements MetadataFetchTask.TrackLookupListener {
    final Audio279667 owner;
    final AudioItem item;

    Audio279667MetadataListener(final Audio279667 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        Audio279667.showTrackInfoFor(owner, item, metadata);
    }

    @Override
    public final void onFetchStatus(String url, int responseCode) {
        // Other response codes leave lastBadHtml as it was.
        switch (responseCode) {
            case MetadataFetchTask.ERROR_NETWORK:
            case MetadataFetchTask.ERROR_BAD_HTML:
                owner.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
