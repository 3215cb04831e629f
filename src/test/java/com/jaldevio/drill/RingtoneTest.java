/*
 * Tests setting a track as a system sound, started from the list's context menu or by sending an
 * intent straight to SetRingtoneService. Success is checked through the media store row that the
 * default notification sound points to, and through RINGTONE_SET broadcasts; failure is checked
 * through toasts, a dialog or an ERROR broadcast. Before each test, external storage is mounted
 * and write permission granted so that the normal path can run, and single tests then take one of
 * these away.
 */
package com.jaldevio.drill;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	private static final int NOTIFICATION_SOUND = 2;
	private final Application context = RuntimeEnvironment.getApplication();

	@Before
	public void mountStorageAndGrantIt() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private List<Intent> broadcasts(String action) {
		return shadowOf(context).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).toList();
	}

	/** The media store's row of the default notification sound. */
	private Cursor notificationSoundRow() {
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
		// The default sound's URI is queried for its media store row, and the cursor is moved onto
		// that row. The caller must close the cursor, which the tests do through
		// try-with-resources.
		Cursor row = context.getContentResolver().query(sound, null, null, null, null);
		row.moveToFirst();
		return row;
	}

	@Test
	public void anAssetBecomesTheNotificationSound() throws Exception {
		AppStart app = new AppStart();
		app.launch();
		app.chooseFromContextMenu(0, NOTIFICATION_SOUND);
		try (Cursor row = notificationSoundRow()) {
			File copy = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
			// The copy must be as long as the asset, be stored under the notifications directory
			// and be flagged as a notification in the media store.
			assertEquals(context.getAssets().openFd("Audio199564/morning.wav").getLength(), copy.length());
			assertTrue(copy.getPath().contains(Environment.DIRECTORY_NOTIFICATIONS));
			assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)));
		}
		assertEquals(1, broadcasts("com.jaldevio.drill.SetRingtoneService.RINGTONE_SET").size());
	}

	@Test
	public void aUrlTrackIsFetchedAndBecomesTheNotificationSound() throws Exception {
		byte[] audio = new byte[5000];
		// The fixed seed gives the same 5000 bytes on every run, so the copy can be compared byte
		// for byte.
		new java.util.Random(7).nextBytes(audio);
		try (LocalServer server = new LocalServer().serve("/interview.mp3", "audio/mpeg", audio)) {
			AppStart app = new AppStart();
			app.launchWithTrack("url", server.url("/interview.mp3"), "Interview", "");
			app.chooseFromContextMenu(0, NOTIFICATION_SOUND);
		}
		try (Cursor row = notificationSoundRow()) {
			assertArrayEquals(audio, Files.readAllBytes(new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))).toPath()));
		}
		assertEquals(1, broadcasts("com.jaldevio.drill.SetRingtoneService.RINGTONE_SET").size());
	}

	@Test
	public void withoutWriteSettingsTheConfirmDialogOpens() {
		// Setting the write-settings app op to MODE_ERRORED makes the app lack that permission, so
		// a confirmation dialog is expected instead of a change.
		shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
		AppStart app = new AppStart();
		Activity activity = app.launch();
		app.chooseFromContextMenu(0, NOTIFICATION_SOUND);
		assertEquals(activity.getString(R.string.write_settings_permission_request),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aLiveStreamOrMissingStorageIsRefused() {
		AppStart app = new AppStart();
		app.launch();
		// Row 4 is the live stream, which is refused with a toast. With storage removed, row 0 is
		// refused too, and neither attempt sends RINGTONE_SET.
		app.chooseFromContextMenu(4, NOTIFICATION_SOUND);
		assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		app.chooseFromContextMenu(0, NOTIFICATION_SOUND);
		assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
		assertTrue(broadcasts("com.jaldevio.drill.SetRingtoneService.RINGTONE_SET").isEmpty());
	}

	@Test
	public void aTrackThatCannotBeCopiedIsReportedAsAnError() {
		// Created before startService so that idle delivers the intent. The asset named is not in
		// the folder, so copying fails and only ERROR is broadcast.
		ServiceHost host = new ServiceHost();
		context.startService(new Intent(context, SetRingtoneService.class)
				.putExtra("com.jaldevio.drill.SetRingtoneService.AUDIO_ITEM", new AudioItem("Gone", "", "gone.wav", AudioItem.TrackType.ASSET))
				.putExtra("com.jaldevio.drill.SetRingtoneService.AUDIO_FOLDER", "Audio199564")
				.putExtra("com.jaldevio.drill.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
		host.idle();
		assertEquals(1, broadcasts("com.jaldevio.drill.SetRingtoneService.ERROR").size());
		assertTrue(broadcasts("com.jaldevio.drill.SetRingtoneService.RINGTONE_SET").isEmpty());
	}
}
