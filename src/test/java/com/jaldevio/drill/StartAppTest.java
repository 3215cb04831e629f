/*
 * Launches the app under Robolectric with native graphics, prints the toolbar title and rows,
 * saves a screenshot, then checks the title, the row count and the toolbar's parent layout.
 */
package com.jaldevio.drill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/** The start runner: starts the app, prints its title and rows, and saves a screenshot to target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {
	@Test
	public void start() throws Exception {
		AppStart app = new AppStart();
		app.launch();
		System.out.println("Toolbar: " + app.title());
		List<String> rows = app.rows();
		for (String row : rows)
			System.out.println("Row: " + row);
		// A relative path, so it is resolved against the working directory.
		File screenshot = new File("target/start.png");
		app.screenshot(screenshot);
		System.out.println("Screenshot: " + screenshot.getAbsolutePath());
		// The checks come after all printing and the screenshot, so a failing run still leaves its
		// output.
		assertEquals("Drill Audio", app.title());
		assertEquals(5, rows.size());
		assertTrue(app.controller.get().findViewById(R.id.toolbar).getParent() instanceof MaxTextureSizeLinearLayout);
	}
}
