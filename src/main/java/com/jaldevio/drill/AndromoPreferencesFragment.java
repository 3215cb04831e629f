/*
 * Preference fragment whose only override is an empty method.
 */
package com.jaldevio.drill;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	@Override
	public final void a() {

	}
}
