package android.support.multidex;

import android.content.Context;

/** Stand-in for the support library's MultiDex: on this host every class loads, so nothing is installed. */
public class MultiDex {
	public static void install(Context context) {
	}
}
