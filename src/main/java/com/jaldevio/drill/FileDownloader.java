/*
 * Runs downloads on the IntentService's single worker thread, so requests queue up and run in
 * arrival order. Cancel requests bypass that queue: onStartCommand records their URI on the main
 * thread at once, and the copy loop checks that set between buffer reads. Each outcome is
 * broadcast with the request's extras. The target file is deleted after a cancel or an error.
 */
package com.jaldevio.drill;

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
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one at a time, and broadcasts DOWNLOADING, then DOWNLOADED,
 * CANCELLED or ERROR. The CANCEL action stops the download of its URI.
 */
public class FileDownloader extends IntentService {
	static final String ACTION_CANCEL = "com.jaldevio.drill.FileDownloader.action.CANCEL";

	/** URIs to stop; filled on the main thread while the worker downloads. */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The URI is recorded here rather than in onHandleIntent because the worker may be busy
		// with the very download being cancelled.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
			cancelled.add(intent.getStringExtra("com.jaldevio.drill.extra.FROM_URI"));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The cancel intent still reaches the queue through super, and it is skipped here.
		if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
			return;
		String from = intent.getStringExtra("com.jaldevio.drill.extra.FROM_URI");
		File to = new File(intent.getStringExtra("com.jaldevio.drill.extra.TO_PATH"));
		ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.jaldevio.drill.extra.UNACCEPTABLE_MIME_TYPES");
		String accept = intent.getStringExtra("com.jaldevio.drill.extra.ACCEPT_HEADER");
		broadcast("DOWNLOADING", intent);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			try {
				// Codes of 400 and above become an IOException carrying the code and message,
				// which the catch turns into ERROR.
				if (connection.getResponseCode() >= 400)
					throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
				String type = connection.getContentType();
				// Parameters are cut off, so "audio/mpeg; charset=x" gives "audio/mpeg". A missing
				// header gives "", which matches only if "" is listed.
				String mimeType = type != null ? type.split(";")[0].trim() : "";
				if (unacceptable != null && unacceptable.contains(mimeType))
					throw new IOException("Unacceptable type " + mimeType + " for " + from);
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
					byte[] buffer = new byte[8192];
					// The loop stops at the end of the stream, or as soon as the URI is in the
					// cancelled set, which leaves a partial file.
					for (int n; (n = in.read(buffer)) != -1 && !cancelled.contains(from); )
						out.write(buffer, 0, n);
				}
			} finally {
				connection.disconnect();
			}
			// remove both tests and clears the mark, so a later download of the same URI isn't
			// cancelled by it. A cancel that arrives after the copy finished still counts here,
			// and the whole file is deleted.
			if (cancelled.remove(from)) {
				to.delete();
				broadcast("CANCELLED", intent);
			} else {
				broadcast("DOWNLOADED", intent);
			}
		} catch (IOException e) {
			to.delete();
			// putExtra adds the message to the request intent itself, before its extras are copied
			// into the broadcast.
			broadcast("ERROR", intent.putExtra("com.jaldevio.drill.extra.ERROR_MESSAGE", e.getMessage()));
		}
	}

	/** Sends the broadcast with the request's extras, AUTOPLAY among them. */
	private void broadcast(String what, Intent request) {
		sendBroadcast(new Intent("com.jaldevio.drill.FileDownloader.broadcast." + what)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
	}
}
