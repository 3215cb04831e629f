package com.jaldevio.drill;

/** Singleton the application touches at start-up. */
final class PostStartupManager {
	private PostStartupManager() {
	}

	static final class Holder {
		static final PostStartupManager INSTANCE = new PostStartupManager();
	}
}
