/*
 * Takes a stream URI and keeps only its scheme, host and port, asking that server for /7.html. It
 * reads the whole answer as text and parses it into a ShoutcastStatus. Unless the task was
 * cancelled, it hands both the raw page and the parsed status to the callback from the background
 * thread. On an IOException both stay null.
 */
package com.jaldevio.drill;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/** Fetches a live stream's SHOUTcast status page, 7.html, from the stream's server. */
class UrlTrackInfoTask extends TrackInfoTask<String> {

	public interface TaskCallback {
		void onCompleted(String html, ShoutcastStatus shoutcastStatus);

		void onStatusUpdate(String status);
	}

	private final TaskCallback callback;

	UrlTrackInfoTask(TaskCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(String... uris) {
		Uri stream = Uri.parse(uris[0]);
		String html = null;
		ShoutcastStatus status = null;
		try {
			// Uri.getPort returns -1 when the URI names no port, so the default port is used. Port
			// 8000 gives ":8000".
			String port = stream.getPort() != -1 ? ":" + stream.getPort() : "";
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getScheme() + "://" + stream.getHost() + port + "/7.html").openConnection();
			// The server answers with the stream itself unless the client looks like a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try (InputStream in = connection.getInputStream()) {
				// The \A delimiter matches only at the start of input, so the single token is the
				// whole body. An empty body gives "".
				Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
				html = scanner.hasNext() ? scanner.next() : "";
			} finally {
				connection.disconnect();
			}
			status = ShoutcastStatus.parse(html);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A cancelled task drops the result rather than calling back.
		if (!isCancelled())
			callback.onCompleted(html, status);
		return null;
	}

	@Override
	protected void onProgressUpdate(String... status) {
		callback.onStatusUpdate(status[0]);
	}
}
