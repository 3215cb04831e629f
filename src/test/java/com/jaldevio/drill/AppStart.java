package com.jaldevio.drill;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Starts the app the way the OS does: the application, then the activity the manifest marks as launcher. */
final class AppStart {
	final ServiceHost host = new ServiceHost();
	ActivityController<? extends Activity> controller;

	AppStart() {
		// Every source plays for 10 s on the shadow player.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
	}

	/** Creates, starts and resumes the launcher activity, then lets the app finish its start-up work. */
	Activity launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0).get(0).activityInfo;
		try {
			Class<? extends Activity> activityClass = Class.forName(launcher.name).asSubclass(Activity.class);
			controller = Robolectric.buildActivity(activityClass, main.setClassName(launcher.packageName, launcher.name));
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		controller.setup();
		host.idle();
		return controller.get();
	}

	/** Saves, through the playlist manager, a playlist of one track of this type at this URI, then starts the app. */
	Activity launchWithTrack(String type, String uri, String title, String description) {
		Application context = RuntimeEnvironment.getApplication();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.name = "Audio199564/playlist_673838_667721_199564";
		builder.setTracks(new String[] {uri}, new String[] {title}, new String[] {description}, new String[] {type});
		Audio199564_PlaylistManager.setCurrentPlaylist(builder.build());
		context.startService(new Intent("com.jaldevio.drill.Audio199564.PlaylistManager.action.SAVE", null, context, Audio199564_PlaylistManager.class)
				.putExtra("com.jaldevio.drill.PlaylistManager.extra.FILENAME", "Audio199564_playlist.json"));
		host.idle();
		return launch();
	}

	/** Stops the activity as the OS does when it leaves the screen, then lets its work finish. */
	void stop() {
		controller.pause().stop();
		host.idle();
	}

	String title() {
		Toolbar toolbar = controller.get().findViewById(R.id.toolbar);
		return String.valueOf(toolbar.getTitle());
	}

	/** Each row's title and description. */
	List<String> rows() {
		ListView list = controller.get().findViewById(R.id.recycler);
		List<String> rows = new ArrayList<>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.item_title)).getText() + " - "
					+ ((TextView) row.findViewById(R.id.item_description)).getText());
		}
		return rows;
	}

	/** Draws the activity's window into a PNG file. */
	void screenshot(File file) throws IOException {
		View decor = controller.get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Long-presses a row and chooses the context menu's item of a group, as the menu hands it to the activity. */
	void chooseFromContextMenu(int row, int group) {
		ListView list = controller.get().findViewById(R.id.recycler);
		ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
		list.getAdapter().getView(row, null, list).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group)
				controller.get().onContextItemSelected(menu.getItem(i));
		}
		host.idle();
	}
}
