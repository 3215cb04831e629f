package com.jaldevio.drill;

/** A track's tags. */
final class TrackInfo {
	String artist;
	String album;
	String year;
}
