package android.support.v7.app;

/**
 * Stand-in for the support library's ActionBar under its obfuscated member names, wrapping the
 * framework's action bar.
 */
public class ActionBar {
	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	/** Shows the bar. */
	public void a() {
		bar.show();
	}

	/** The bar's title. */
	public CharSequence b() {
		return bar.getTitle();
	}

	/** Shows or hides the custom view. */
	public void c(boolean enabled) {
		bar.setDisplayShowCustomEnabled(enabled);
	}

	/** Shows home as an up arrow. */
	public void a(boolean enabled) {
		bar.setDisplayHomeAsUpEnabled(enabled);
	}

	/** Makes the home button clickable. */
	public void b(boolean enabled) {
		bar.setHomeButtonEnabled(enabled);
	}

	public void a(CharSequence title) {
		bar.setTitle(title);
	}
}
