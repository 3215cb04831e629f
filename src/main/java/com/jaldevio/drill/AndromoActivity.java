package com.jaldevio.drill;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the layout, the toolbar with its title and up arrow, and the
 * options menu's About item.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether the up arrow leads somewhere: only when this screen isn't its task's root. */
	public static class ReachabilityHelper {
		public boolean isReachable(Activity activity, String style) {
			return !activity.isTaskRoot();
		}
	}

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isToolbarEnabled();

	protected abstract void setContentView();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	/** Called once the toolbar is set, with its colour and -1 for "no accent colour". */
	protected void onToolbarSwatchReady(int color, int accentColor) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().a(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// After the subclass's onCreate, so the views it inflates are there.
		if (getSupportActionBar() != null)
			onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.a(getString(resId));
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
		menu.add(Menu.NONE, R.id.about, Menu.CATEGORY_SECONDARY, R.string.about);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.about) {
			startActivity(new Intent(this, AndromoAboutActivity.class));
			return true;
		}
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
