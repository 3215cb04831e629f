package com.jaldevio.drill;

/** Singleton the application touches at start-up. */
final class StartupManager {
	private StartupManager() {
	}

	static final class Holder {
		static final StartupManager INSTANCE = new StartupManager();
	}
}
