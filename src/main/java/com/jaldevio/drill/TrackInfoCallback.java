package com.jaldevio.drill;

/** Receives a track's tags, or null when there are none. */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
