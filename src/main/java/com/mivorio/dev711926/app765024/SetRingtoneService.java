package com.mivorio.dev711926.app765024;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track's sound to the shared ringtones, notifications or alarms folder, registers it with the media store and
 * makes it the default sound of that type. Broadcasts RINGTONE_SET when done, ERROR when it could not be done.
 */
public class SetRingtoneService extends IntentService {
	public static final String EXTRA_AUDIO_ITEM     = "com.mivorio.dev711926.app765024.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER   = "com.mivorio.dev711926.app765024.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE  = "com.mivorio.dev711926.app765024.SetRingtoneService.RINGTONE_TYPE";

	public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev711926.app765024.SetRingtoneService.RINGTONE_SET";
	public static final String BROADCAST_ERROR        = "com.mivorio.dev711926.app765024.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		String action = BROADCAST_ERROR;
		try {
			Uri uri = copySound(item, folder, ringtoneType);
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
				action = BROADCAST_RINGTONE_SET;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		Intent broadcast = new Intent();
		broadcast.setAction(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}

	/**
	 * Copies the track's sound (the asset in its folder, or what its URL points to) to the shared folder for the ringtone
	 * type and registers it with the media store as a sound of that type. Returns its content URI.
	 */
	private Uri copySound(AudioItem item, String folder, int ringtoneType) throws IOException {
		InputStream in;
		if (item.isAsset()) {
			String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
			in = getAssets().open(path);
		} else {
			in = new URL(item.uri).openStream();
		}
		try {
			String directory = getDirectoryName(ringtoneType);
			String name = new File(item.uri).getName();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// The media store places the file in the shared folder itself, and hands out the stream to write it.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri != null) {
					copy(in, getContentResolver().openOutputStream(uri));
				}
				return uri;
			}

			File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
			file.getParentFile().mkdirs();
			copy(in, new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		} finally {
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}

	private static String getDirectoryName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}
}
