package com.jaldevio.drill;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: no ad network in this build, so the ad
 * container stays empty and hidden.
 */
public final class AdGate {
	public static void setupAds(Activity activity, LinearLayout container) {
		if (container != null)
			container.setVisibility(View.GONE);
	}

	public static void reset() {
	}

	public static void release() {
	}
}
