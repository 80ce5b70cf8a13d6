/*
 * Tag values read for one track; any of them may be null.
 */
package com.mivorio.dev711926.app765024;

final class TrackInfo {
    String artist;
    String album;
    String year;
    String genre;
}
