package com.jaldevio.drill;

import android.os.Handler;

/** Runs an action every interval milliseconds while running, once its tick is posted. */
final class BlinkTimer {
	boolean running;
	final Handler handler = new Handler();
	final long interval = 500;
	final Runnable tick;

	BlinkTimer(final Runnable action) {
		tick = new Runnable() {
			public void run() {
				action.run();
				if (running)
					handler.postDelayed(this, interval);
			}
		};
	}
}
