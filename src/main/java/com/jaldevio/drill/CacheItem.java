/*
 * A mutable cache record holding a download flag, state, file path and progress, with one shared
 * empty instance that lookups of unknown keys return.
 */
package com.jaldevio.drill;

/** One track's entry in the audio cache. */
public class CacheItem {
	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

	private static final CacheItem EMPTY = new CacheItem();

	boolean downloaded;
	CacheState state = CacheState.NONE;
	String path = "";
	int progress;

	static CacheItem empty() {
		return EMPTY;
	}
}
