/*
 * Only the first path given to execute is deleted, and File.delete's true or false reaches the
 * callback on the main thread once the background step ends.
 */
package com.dralalix.lagudjremixpalingviral;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and answers on it.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface FileDeleteCallback {
		void onResult(boolean success);
	}

	private final FileDeleteCallback callback;

	FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Running execute with no path makes this index throw.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onResult(success);
	}
}
