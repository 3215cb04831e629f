package com.jaldevio.drill;

import android.content.Context;
import android.content.res.Resources;

final class ActivityNames {
	/** The title of the activity at this position of activity_000_classes, else the app's name. */
	static String getTitle(Context context, int index) {
		Resources res = context.getResources();
		String[] classes = res.getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < classes.length) {
			int id = res.getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
			if (id != 0)
				return res.getString(id);
		}
		return res.getString(R.string.app_name);
	}
}
