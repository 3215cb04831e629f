/*
 * Reads the track, its asset folder and the sound type from the intent's extras, then opens the
 * audio either from the app's assets or from its URL. It builds media-store values whose placement
 * depends on the API level, inserts a row, and streams the bytes into it. It then sets that row as
 * the default for the type. On success it broadcasts RINGTONE_SET. Any IOException or
 * RuntimeException along the way instead broadcasts ERROR with the exception's message.
 */
package com.jaldevio.drill;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared folder for its kind of sound, registers it with the media store
 * and makes it the default ringtone, notification sound or alarm sound.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.jaldevio.drill.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.jaldevio.drill.SetRingtoneService.AUDIO_FOLDER");
		// With no type extra, the track becomes the ringtone.
		int type = intent.getIntExtra("com.jaldevio.drill.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Asset tracks are read from folder + "/" + uri inside the APK; any other track is fetched
		// from its URL. Either stream is closed when the block ends.
		try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream()) {
			// Any type other than ringtone or notification goes to the alarms folder.
			String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
			// Only the last path segment of the track's uri is kept, so "sounds/bell.mp3" gives
			// "bell.mp3".
			String name = new File(item.uri).getName();
			ContentValues values = new ContentValues();
			// From Android Q on, the media store places the file from RELATIVE_PATH. Older
			// versions need an absolute DATA path, so the shared folder is created first.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			} else {
				File shared = Environment.getExternalStoragePublicDirectory(directory);
				shared.mkdirs();
				values.put(MediaStore.MediaColumns.DATA, new File(shared, name).getAbsolutePath());
			}
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// The MIME type is guessed from the file extension and may be null for an unknown one.
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// Turning a null insert into an IOException sends it down the same error broadcast as
			// a failed read.
			if (uri == null)
				throw new IOException("The media store did not take " + name);
			try (OutputStream out = getContentResolver().openOutputStream(uri)) {
				byte[] buffer = new byte[8192];
				// Copies in 8 KB chunks until read returns -1 at the end of the source.
				for (int n; (n = in.read(buffer)) != -1; )
					out.write(buffer, 0, n);
			}
			// Runs only after the output stream has been closed.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			sendBroadcast(new Intent("com.jaldevio.drill.SetRingtoneService.RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT));
		} catch (IOException | RuntimeException e) {
			// String.valueOf turns an exception without a message into the text "null" rather than
			// a null extra.
			sendBroadcast(new Intent("com.jaldevio.drill.SetRingtoneService.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra("com.jaldevio.drill.extra.ERROR_MESSAGE", String.valueOf(e.getMessage())));
		}
	}
}
