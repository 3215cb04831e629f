package com.jaldevio.drill;

import android.content.Context;

final class PodcastPreferences {
	/** The app has no setting for this, so remote tracks stream. */
	static PlayerMode getPlayerMode(Context context) {
		return PlayerMode.STREAM;
	}
}
