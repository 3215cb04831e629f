package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

/**
 * Stand-in for the support library's PreferenceFragmentCompat: a framework fragment whose creation
 * calls a(), where subclasses add their preferences.
 */
public abstract class PreferenceFragmentCompat extends Fragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		a();
	}

	public abstract void a();
}
