package com.jaldevio.drill;

import java.util.Locale;

final class TimeFormatter {
	/** Milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
	static String format(int ms) {
		int seconds = ms / 1000;
		int hours = seconds / 3600;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
