package com.jaldevio.drill;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads colours and themes from theme attributes. */
final class ThemeUtils {

	/** The resource id an attribute of the context's theme points at, or 0. */
	static int resolveAttrResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
	}

	static Resources.Theme obtainTheme(Context context, int themeResId) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(themeResId, true);
		return theme;
	}

	/** The theme's primary text colour, which its controls are drawn in. */
	static int getControlColor(Resources.Theme theme) {
		TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
		int color = a.getColor(0, Color.WHITE);
		a.recycle();
		return color;
	}

	/** The colour at the theme's disabled alpha. */
	static int getInactiveColor(Resources.Theme theme, int color) {
		TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
		float alpha = a.getFloat(0, 0.5f);
		a.recycle();
		return (color & 0x00FFFFFF) | (Math.round(Color.alpha(color) * alpha) << 24);
	}

	static int getAttrColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}
}
