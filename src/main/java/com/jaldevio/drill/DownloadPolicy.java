package com.jaldevio.drill;

/** Downloads are allowed and never start by themselves: the app has no setting that changes either. */
final class DownloadPolicy {
	static boolean isAllowed() {
		return true;
	}

	static boolean isAutoDownloadEnabled() {
		return false;
	}
}
