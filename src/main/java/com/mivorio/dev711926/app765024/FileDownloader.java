/*
 * Runs as an IntentService, so download and cancel requests are handled one at a time, in arrival
 * order, on a single worker thread. onStartCommand runs on the main thread as each request
 * arrives, which lets a cancel reach the shared cancelled set while a download is still copying.
 * The copy loop reads that set between buffer reads. Each outcome is sent as a broadcast that
 * carries FROM_URI and TO_PATH, so receivers can tell which request it answers.
 */
package com.mivorio.dev711926.app765024;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * A service that downloads the file at FROM_URI to TO_PATH, one request after another. The file is written to a temporary file
 * first and renamed when complete. It broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. The CANCEL action with
 * FROM_URI cancels the download of that URI that is under way or queued before it.
 */
public class FileDownloader extends IntentService {

	static final String ACTION_CANCEL = "com.mivorio.dev711926.app765024.FileDownloader.action.CANCEL";
	static final String BROADCAST_DOWNLOADING = "com.mivorio.dev711926.app765024.FileDownloader.broadcast.DOWNLOADING";
	static final String BROADCAST_DOWNLOADED = "com.mivorio.dev711926.app765024.FileDownloader.broadcast.DOWNLOADED";
	static final String BROADCAST_CANCELLED = "com.mivorio.dev711926.app765024.FileDownloader.broadcast.CANCELLED";
	static final String BROADCAST_ERROR = "com.mivorio.dev711926.app765024.FileDownloader.broadcast.ERROR";
	static final String EXTRA_FROM_URI = "com.mivorio.dev711926.app765024.extra.FROM_URI";
	static final String EXTRA_TO_PATH = "com.mivorio.dev711926.app765024.extra.TO_PATH";
	static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev711926.app765024.extra.ACCEPT_HEADER";
	static final String EXTRA_AUTOPLAY = "com.mivorio.dev711926.app765024.extra.AUTOPLAY";
	static final String EXTRA_OVERWRITE = "com.mivorio.dev711926.app765024.extra.OVERWRITE";
	static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev711926.app765024.extra.UNACCEPTABLE_MIME_TYPES";
	static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev711926.app765024.extra.ERROR_MESSAGE";

	// URIs whose downloads are to be cancelled; set on the main thread, read by the worker.
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Mark the cancellation now, so that a download under way sees it; the queued request then clears the mark.
		if (ACTION_CANCEL.equals(intent.getAction()))
			cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		// Requests run in order, so when the cancel itself reaches the worker, any download it
		// targeted has already ended; removing the mark lets later requests for the same URI
		// download normally.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.remove(fromUri);
			return;
		}
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
		File file = new File(toPath);

		// Keep an existing file unless it is to be overwritten.
		if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
			broadcastDownloaded(fromUri, toPath, autoplay);
			return;
		}

		// DOWNLOADING is sent before the connection opens, so a connect failure right after it is
		// reported as ERROR.
		sendBroadcast(newBroadcast(BROADCAST_DOWNLOADING, fromUri, toPath));
		// For a toPath of "/x/a.mp3" the bytes go to "/x/a.mp3.tmp", so nothing appears under
		// toPath until the copy is complete.
		File tempFile = new File(toPath + ".tmp");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null) connection.setRequestProperty("Accept", accept);

			int code = connection.getResponseCode();
			// Only 200 counts as success; any other code ends the request, for example with the
			// message "HTTP 404 Not Found", before any temp file exists.
			if (code != HttpURLConnection.HTTP_OK) {
				broadcastError(fromUri, toPath, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String contentType = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (contentType != null && unacceptable != null) {
				// Parameters and case are dropped: "Audio/MPEG; charset=x" becomes "audio/mpeg",
				// so the caller's list must hold lowercase types to match.
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptable.contains(mimeType)) {
					broadcastError(fromUri, toPath, "Unacceptable content type " + mimeType);
					return;
				}
			}

			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(tempFile);
			boolean wasCancelled = false;
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					// The check runs after each read and before the write, so a cancel costs at
					// most one more buffer, and that buffer is dropped.
					if (cancelled.contains(fromUri)) {
						wasCancelled = true;
						break;
					}
					out.write(buffer, 0, n);
				}
			}
			finally {
				out.close();
				in.close();
			}
			if (wasCancelled) {
				tempFile.delete();
				sendBroadcast(newBroadcast(BROADCAST_CANCELLED, fromUri, toPath));
			}
			else if (tempFile.renameTo(file))
				broadcastDownloaded(fromUri, toPath, autoplay);
			else {
				// A failed rename deletes the temp file so that no partial ".tmp" stays behind.
				tempFile.delete();
				broadcastError(fromUri, toPath, "Unable to write " + toPath);
			}
		}
		catch (IOException e) {
			// Any IO failure while connecting, reading or writing removes the partial temp file;
			// the message is the exception's toString.
			tempFile.delete();
			broadcastError(fromUri, toPath, e.toString());
		}
		finally {
			if (connection != null) connection.disconnect();
		}
	}

	private Intent newBroadcast(String action, String fromUri, String toPath) {
		Intent intent = new Intent(action);
		// Android matches a broadcast only against filters that list every category in the intent,
		// so a receiver's filter must include CATEGORY_DEFAULT.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		return intent;
	}

	private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
		Intent intent = newBroadcast(BROADCAST_DOWNLOADED, fromUri, toPath);
		// The autoplay flag from the request is passed back, in the fresh download and the
		// kept-file cases alike, so the receiver can decide whether to play.
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String toPath, String message) {
		Intent intent = newBroadcast(BROADCAST_ERROR, fromUri, toPath);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(intent);
	}
}
