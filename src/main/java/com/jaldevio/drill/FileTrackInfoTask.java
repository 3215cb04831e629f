/*
 * Reads a media source's title, artist, album and year on a background thread and passes them to a
 * callback. report is shared with AssetTrackInfoTask, so both kinds of source end the same way.
 */
package com.jaldevio.drill;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads a file's or URL's title, artist, album and year with MediaMetadataRetriever. */
class FileTrackInfoTask extends TrackInfoTask<String> {

	public interface TaskCallback {
		void onCompleted(String title, String artist, String album, String year);

		void onStatusUpdate(String status);
	}

	final TaskCallback callback;

	FileTrackInfoTask(TaskCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The URI is passed with an empty header map. A failing setDataSource is logged, and
			// report still runs to release the retriever.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		report(retriever, callback, isCancelled());
		return null;
	}

	/** Hands the retriever's tags to the callback unless the task was cancelled, then releases the retriever. */
	static void report(MediaMetadataRetriever retriever, TaskCallback callback, boolean cancelled) {
		try {
			// cancelled was read once before report was called, so a cancel that arrives later
			// still lets onCompleted run, here on the background thread.
			if (!cancelled) {
				callback.onCompleted(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
			}
		} finally {
			try {
				// release sits in finally, so the retriever is freed even if the callback throws.
				retriever.release();
			} catch (java.io.IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onProgressUpdate(String... status) {
		callback.onStatusUpdate(status[0]);
	}
}
