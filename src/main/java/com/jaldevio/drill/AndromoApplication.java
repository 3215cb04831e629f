/*
 * Application entry point. It enables MultiDex, caches resources and the app context in static
 * fields, and forces the startup singletons and startup tasks to initialise when the process
 * starts.
 */
package com.jaldevio.drill;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {

	private a squareInstance;
	private static Resources resources;
	private static Context appContext;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex must install here, before onCreate, so classes in secondary dex files can load.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		squareInstance = a.a;
		resources = getResources();

		appContext = getApplicationContext();

		// touching the singletons makes them initialize at startup
		StartupManager startupManager = StartupManager.Holder.INSTANCE;
		StartupTasks.init();

		PostStartupManager postStartupManager = PostStartupManager.Holder.INSTANCE;
	}


}
