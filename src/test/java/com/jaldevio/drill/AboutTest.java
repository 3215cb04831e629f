/*
 * Launches the app through AppStart and fires the toolbar's about item. It checks that the next
 * started activity is AndromoAboutActivity. It then builds that activity from the captured intent
 * and compares its toolbar title and text fields with fixed strings.
 */
package com.jaldevio.drill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void theOptionsMenusAboutShowsTheAppsLines() {
		Activity audio = new AppStart().launch();
		((Toolbar) audio.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.about, 0);
		// Robolectric records started activities instead of running them, so the intent is fetched
		// from the shadow.
		Intent intent = shadowOf(audio).getNextStartedActivity();
		assertEquals(AndromoAboutActivity.class.getName(), intent.getComponent().getClassName());

		// Building from the captured intent gives the about screen whatever extras the menu action
		// put on it.
		Activity about = Robolectric.buildActivity(AndromoAboutActivity.class, intent).setup().get();
		assertEquals("About Drill", ((Toolbar) about.findViewById(R.id.toolbar)).getTitle().toString());
		assertEquals("Version 1.0", text(about, R.id.app_version));
		assertEquals("Developed by sampledeveloper", text(about, R.id.app_developer));
		assertEquals("Build 5.0.8/428", text(about, R.id.build_version));
		assertEquals("Copyright © 2017", text(about, R.id.copyright));
		// The logo must be inflated as the app's aspect-ratio view.
		assertTrue(about.findViewById(R.id.andromo_logo) instanceof AspectRatioImageView);
	}
}
