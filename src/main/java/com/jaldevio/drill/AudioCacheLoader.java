package com.jaldevio.drill;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file FILENAME back into an AudioCacheMap and broadcasts LOADED with it (an empty
 * map when there is no such file yet), or ERROR.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.jaldevio.drill.extra.FILENAME");
		Intent result = new Intent("com.jaldevio.drill.AudioCacheLoader.broadcast.LOADED")
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.jaldevio.drill.extra.FILENAME", filename);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
			result.putExtra("com.jaldevio.drill.extra.AUDIO_CACHE", AudioCacheMap.read(in));
		} catch (FileNotFoundException e) {
			result.putExtra("com.jaldevio.drill.extra.AUDIO_CACHE", new AudioCacheMap());
		} catch (IOException e) {
			e.printStackTrace();
			result.setAction("com.jaldevio.drill.AudioCacheLoader.broadcast.ERROR");
		}
		sendBroadcast(result);
	}
}
