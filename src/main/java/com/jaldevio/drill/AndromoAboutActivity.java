package com.jaldevio.drill;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {
	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// With no toolbar in the layout, getSupportActionBar returns whatever bar the theme
		// supplies, which may be null, hence the next check.
		if (toolbar != null)
			setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.a();
			actionBar.c(false);
			actionBar.b();
			actionBar.a(true);
			actionBar.b(true);
			actionBar.a(getString(R.string.about_dialog_title, getString(R.string.app_name)));
		}

		TextView appVersion = (TextView) findViewById(R.id.app_version);
		if (appVersion != null)
			appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppUtils.getVersionName(this))));

		TextView appDeveloper = (TextView) findViewById(R.id.app_developer);
		if (appDeveloper != null) {
			appDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>sampledeveloper</b>")));
			// The developer line is made visible only after it has text.
			appDeveloper.setVisibility(View.VISIBLE);
		}

		TextView buildVersion = (TextView) findViewById(R.id.build_version);
		if (buildVersion != null)
			buildVersion.setText(getString(R.string.about_dialog_build_version, "5.0.8/428"));

		TextView copyright = (TextView) findViewById(R.id.copyright);
		if (copyright != null)
			copyright.setText(getString(R.string.about_dialog_copyright, "2017"));

		View analyticsNotice = findViewById(R.id.analytics_notice);
		// The analytics notice and the three branding views are hidden, and the separator is
		// shown.
		if (analyticsNotice != null)
			analyticsNotice.setVisibility(View.GONE);

		View separator = findViewById(R.id.about_separator);
		if (separator != null)
			separator.setVisibility(View.VISIBLE);

		View aboutAndromo = findViewById(R.id.about_andromo);
		if (aboutAndromo != null)
			aboutAndromo.setVisibility(View.GONE);

		View andromoLogo = findViewById(R.id.andromo_logo);
		if (andromoLogo != null)
			andromoLogo.setVisibility(View.GONE);

		View andromoBanner = findViewById(R.id.andromo_banner);
		if (andromoBanner != null)
			andromoBanner.setVisibility(View.GONE);

		TextView customText = (TextView) findViewById(R.id.custom_text);
		if (customText != null) {
			customText.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		if (itemId == android.R.id.home) {
			// The home arrow closes this screen and returns to the activity below it; the item
			// still goes to super.
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
