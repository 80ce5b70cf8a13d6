package com.mivorio.dev711926.app765024;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports to its callback whether all of them were deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onDeleteResult(boolean deleted);
	}

	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			if (!new File(path).delete()) deleted = false;
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onDeleteResult(deleted);
	}
}
