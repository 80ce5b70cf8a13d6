package com.mivorio.dev711926.app765024;

import android.os.Parcel;
import android.os.Parcelable;

/**
* One track of a {@link Playlist}.
* The uri is a file name relative to the playlist's asset folder, or a full URL.
*/
public class AudioItem implements Parcelable {

    /**
    * Where the track's sound comes from.
    */
    public enum Source {
        /** A file: an asset, or a URL that can be downloaded. */
        FILE,
        /** A live stream (for example Shoutcast). */
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    /** The asset path (folder/uri) of an asset track, null for a URL. */
    public String path;
    public String artist;
    public String album;
    public String year;
    public Source source = Source.FILE;

    public AudioItem() {
    }

    public AudioItem(final String uri, final String title, final String description, final Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
    * An item that stands for no track: it is the same item as no real track.
    */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Source.FILE);
    }

    /**
    * Returns whether both items name the same track; two nulls are the same.
    */
    public static boolean isSame(final AudioItem a, final AudioItem b) {
        if (a == b) {
            return true;
        }
        return (a != null) && a.isSameItem(b);
    }

    /**
    * Returns whether the other item has the same uri and title.
    */
    public boolean isSameItem(final AudioItem other) {
        return (other != null) && equal(uri, other.uri) && equal(title, other.title);
    }

    /**
    * Returns whether the track is a file in the app's assets (its uri is not a URL).
    */
    public boolean isAsset() {
        return (uri != null) && !isUrl(uri);
    }

    /**
    * Returns whether the track can be downloaded to the cache: a URL that is not a live stream.
    */
    public boolean isDownloadable() {
        return (uri != null) && isUrl(uri) && !source.isLiveStream();
    }

    /**
    * Returns whether the uri can be shared with others: an http(s) URL.
    */
    public boolean hasSharableUri() {
        return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    static boolean isUrl(final String uri) {
        return uri.contains("://");
    }

    private static boolean equal(final String a, final String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Parcelable.
    //////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(path);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            final AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.path = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
