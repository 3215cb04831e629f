package com.jaldevio.drill;

/** Start-up work run between StartupManager and PostStartupManager; this build has none. */
final class StartupTasks {
	static void init() {
	}
}
