package com.jaldevio.drill;

/** The states of an interstitial ad that decide when InterstitialHelperBase runs its action. */
final class DisplayState {
	static final int NOT_LOADED = 0;
	static final int DISPLAYING = 1;
	static final int FULL_SCREEN_CONTENT_CALLBACK = 2;
	static final int AFTER_SHOW = 3;
}
