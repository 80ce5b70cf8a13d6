/*
 * Holds the listener counts, status, bitrate and song title from a Shoutcast status page. parse
 * builds one from the page text, and empty returns one shared instance with zero counts and an
 * empty title.
 */
package com.mivorio.dev711926.app765024;

/**
 * The Shoutcast v1 server status, as its 7.html page reports it.
 */
final class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /**
     * Parses a 7.html page ("currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle"
     * inside the body); returns null when the page is not in that form.
     */
    static ShoutcastMetadata parse(String html) {
        String text = html.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 leaves any commas after the sixth inside the title: "3,1,5,32,3,128,A, B"
        // gives six numbers and the title "A, B". Fewer than seven parts means the page is not in
        // this form.
        String[] values = text.split(",", 7);
        if (values.length < 7) {
            return null;
        }
        ShoutcastMetadata metadata = new ShoutcastMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(values[0].trim());
            metadata.status = Integer.parseInt(values[1].trim());
            metadata.peakListeners = Integer.parseInt(values[2].trim());
            metadata.maxListeners = Integer.parseInt(values[3].trim());
            metadata.uniqueListeners = Integer.parseInt(values[4].trim());
            metadata.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // Unlike the numbers, the title is not trimmed, so a space after the sixth comma stays in
        // it.
        metadata.songTitle = values[6];
        return metadata;
    }

    String getSongTitle() {
        return songTitle;
    }
}
