/*
 * Checks that the compared AudioItem fields survive parceling, both as an Intent extra under
 * SetRingtoneService's item key and inside a Bundle, and how uri and source decide isAsset,
 * isDownloadable and hasSharableUri, and what isSame and isSameItem compare.
 */
package com.mivorio.dev711926.app765024;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AudioItem as a Parcelable (instance state, SetRingtoneService's intent), and its kinds of uri. */
@RunWith(RobolectricTestRunner.class)
public class AudioItemTest {

    /**
     * Every field holds a distinct non-null value, so a field dropped in parceling changes the
     * compared string.
     */
    private static AudioItem full() {
        final AudioItem item = new AudioItem("http://127.0.0.1/live", "Title", "Description", AudioItem.Source.STREAM);
        item.path = "path";
        item.artist = "Artist";
        item.album = "Album";
        item.year = "1999";
        return item;
    }

    private static void assertAllFields(final AudioItem expected, final AudioItem actual) {
        assertNotSame(expected, actual);
        // Joining the fields into one string compares them all in one assertion; a null field
        // becomes "null" on both sides.
        assertEquals(expected.uri + expected.title + expected.description + expected.path + expected.artist + expected.album
            + expected.year + expected.source, actual.uri + actual.title + actual.description + actual.path + actual.artist
            + actual.album + actual.year + actual.source);
    }

    @Test
    public void roundTripsThroughAnIntentAndABundle() {
        final AudioItem item = full();

        final Intent intent = new Intent("x").putExtra("com.mivorio.dev711926.app765024.SetRingtoneService.AUDIO_ITEM", item);
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts where writing began.
        parcel.setDataPosition(0);
        final Intent intentBack = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The extras are unparceled when first read, and need this loader to find the AudioItem
        // class.
        intentBack.setExtrasClassLoader(AudioItem.class.getClassLoader());
        assertAllFields(item, (AudioItem) intentBack.getParcelableExtra("com.mivorio.dev711926.app765024.SetRingtoneService.AUDIO_ITEM"));

        // A null description checks that a null field also comes back.
        final AudioItem asset = new AudioItem("beep.wav", "Beep", null, AudioItem.Source.FILE);
        final Bundle state = new Bundle();
        state.putParcelable("item", asset);
        parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        final Bundle stateBack = parcel.readBundle(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertAllFields(asset, (AudioItem) stateBack.getParcelable("item"));
    }

    @Test
    public void kindsOfUri() {
        final AudioItem asset = new AudioItem("beep.wav", "Beep", "", AudioItem.Source.FILE);
        final AudioItem download = new AudioItem("https://example.invalid/a.wav", "A", "", AudioItem.Source.FILE);
        final AudioItem stream = full();
        // A bare file name is an asset; an https FILE item can be downloaded and shared; the http
        // STREAM from full can be shared but not downloaded, so the source as well as the uri
        // decides downloading.
        assertTrue(asset.isAsset() && !asset.isDownloadable() && !asset.hasSharableUri());
        assertTrue(!download.isAsset() && download.isDownloadable() && download.hasSharableUri());
        assertTrue(!stream.isAsset() && !stream.isDownloadable() && stream.hasSharableUri());
        assertFalse(new AudioItem("ftp://example.invalid/a.wav", "A", "", AudioItem.Source.FILE).hasSharableUri());

        // Two nulls are the same, and items that differ only in description are the same.
        assertTrue(AudioItem.isSame(null, null) && AudioItem.isSame(asset, new AudioItem("beep.wav", "Beep", "x", AudioItem.Source.FILE)));
        assertFalse(AudioItem.isSame(asset, null) || AudioItem.isSame(null, asset) || asset.isSameItem(AudioItem.empty()));
        // A different title alone makes the items differ.
        assertFalse(asset.isSameItem(new AudioItem("beep.wav", "Other", "", AudioItem.Source.FILE)));
    }
}
