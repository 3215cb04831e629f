package com.jaldevio.drill;

/** A SHOUTcast server's status, as its 7.html page gives it. */
final class ShoutcastStatus implements ResultItem {
	private static final ShoutcastStatus EMPTY = new ShoutcastStatus();

	int currentListeners;
	int online;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	private String songTitle = "";

	static ShoutcastStatus empty() {
		return EMPTY;
	}

	/**
	 * Parses the page's comma-separated body: current listeners, status, peak, max, unique
	 * listeners, bitrate and the song title, which may itself hold commas. A short or garbled body
	 * gives empty().
	 */
	static ShoutcastStatus parse(String html) {
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7)
			return EMPTY;
		ShoutcastStatus status = new ShoutcastStatus();
		try {
			status.currentListeners = Integer.parseInt(fields[0].trim());
			status.online = Integer.parseInt(fields[1].trim());
			status.peakListeners = Integer.parseInt(fields[2].trim());
			status.maxListeners = Integer.parseInt(fields[3].trim());
			status.uniqueListeners = Integer.parseInt(fields[4].trim());
			status.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return EMPTY;
		}
		status.songTitle = fields[6].trim();
		return status;
	}

	String getSongTitle() {
		return songTitle;
	}
}
