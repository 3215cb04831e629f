/*
 * Reads tag metadata from a slice of an asset file in the background and hands it to a
 * FileTrackInfoTask callback through the shared report step.
 */
package com.jaldevio.drill;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads an asset's title, artist, album and year. */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	private final FileTrackInfoTask.TaskCallback callback;

	AssetTrackInfoTask(FileTrackInfoTask.TaskCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first descriptor is read. A failing setDataSource is logged, and report
			// still runs, so the retriever is released either way.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		FileTrackInfoTask.report(retriever, callback, isCancelled());
		return null;
	}
}
