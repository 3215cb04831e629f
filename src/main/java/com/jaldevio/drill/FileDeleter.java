package com.jaldevio.drill;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and tells the callback whether it went. */
class FileDeleter extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onDeleted(boolean deleted);
	}

	private final DeleteCallback callback;

	FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onDeleted(deleted);
	}
}
