/*
 * Saves an AudioCacheMap for AudioCacheLoader to read back. It writes the map into a Parcel,
 * stores the marshalled bytes in the app's private file, and broadcasts whether the write
 * succeeded.
 */
package com.mivorio.dev711926.app765024;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A service that writes the AudioCacheMap given as AUDIO_CACHE to the private file named by FILENAME, and broadcasts SAVED or
 * ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev711926.app765024.extra.FILENAME");
		AudioCacheMap cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev711926.app765024.extra.AUDIO_CACHE");
		String result = "com.mivorio.dev711926.app765024.AudioCacheSaver.broadcast.SAVED";
		Parcel parcel = Parcel.obtain();
		try {
			cacheMap.writeToParcel(parcel, 0);
			// MODE_PRIVATE replaces any earlier contents. These bytes are what AudioCacheLoader
			// unmarshalls.
			FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
			try {
				out.write(parcel.marshall());
			}
			finally {
				out.close();
			}
		}
		catch (IOException e) {
			result = "com.mivorio.dev711926.app765024.AudioCacheSaver.broadcast.ERROR";
		}
		finally {
			// The parcel is recycled whether or not the write succeeded.
			parcel.recycle();
		}
		Intent resultIntent = new Intent(result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The filename tells receivers which save has finished.
		resultIntent.putExtra("com.mivorio.dev711926.app765024.extra.FILENAME", filename);
		sendBroadcast(resultIntent);
	}
}
