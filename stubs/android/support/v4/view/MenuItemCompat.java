package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

/** Stand-in for the support library's MenuItemCompat; b(MenuItem, int) sets a layout as action view. */
public class MenuItemCompat {
	public static MenuItem b(MenuItem item, int layoutResId) {
		return item.setActionView(layoutResId);
	}

	public static MenuItem setActionView(MenuItem item, View view) {
		return item.setActionView(view);
	}
}
