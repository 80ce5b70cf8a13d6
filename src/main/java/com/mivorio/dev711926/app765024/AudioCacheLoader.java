package com.mivorio.dev711926.app765024;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * A service that reads the AudioCacheMap from the private file named by FILENAME and broadcasts LOADED with FILENAME and the map
 * as AUDIO_CACHE, or ERROR with FILENAME. A file that does not exist yet holds an empty cache.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev711926.app765024.extra.FILENAME");
		Intent resultIntent = new Intent("com.mivorio.dev711926.app765024.AudioCacheLoader.broadcast.LOADED");
		try {
			AudioCacheMap cacheMap = new AudioCacheMap();
			File file = getFileStreamPath(filename);
			if (file.exists()) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				FileInputStream in = new FileInputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) bytes.write(buffer, 0, n);
				}
				finally {
					in.close();
				}
				Parcel parcel = Parcel.obtain();
				parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
				parcel.setDataPosition(0);
				cacheMap = AudioCacheMap.CREATOR.createFromParcel(parcel);
				parcel.recycle();
			}
			resultIntent.putExtra("com.mivorio.dev711926.app765024.extra.AUDIO_CACHE", cacheMap);
		}
		catch (IOException | RuntimeException | AssertionError e) {
			// Unreadable, or not a saved map: a parse of other bytes throws, and Robolectric's Parcel refuses bytes it did not
			// marshall with an AssertionError.
			resultIntent.setAction("com.mivorio.dev711926.app765024.AudioCacheLoader.broadcast.ERROR");
		}
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.mivorio.dev711926.app765024.extra.FILENAME", filename);
		sendBroadcast(resultIntent);
	}
}
