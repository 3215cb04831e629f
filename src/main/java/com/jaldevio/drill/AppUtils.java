/*
 * Looks up the installed app's version name, or returns an empty string when the package manager
 * can't find the package.
 */
package com.jaldevio.drill;

import android.content.Context;
import android.content.pm.PackageManager;

final class AppUtils {
	static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
