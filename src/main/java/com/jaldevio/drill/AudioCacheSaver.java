/*
 * Writes the AudioCacheMap passed in the intent to a private app file on the IntentService worker
 * thread. It then broadcasts SAVED or ERROR with the filename, so a receiver can match the result
 * to its request. AudioCacheLoader reads the same format back.
 */
package com.jaldevio.drill;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Writes the AudioCacheMap of AUDIO_CACHE to the app's file FILENAME; broadcasts SAVED or ERROR. */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.jaldevio.drill.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.jaldevio.drill.extra.AUDIO_CACHE");
		String result = "SAVED";
		// MODE_PRIVATE replaces any existing file. try-with-resources closes the stream, and so
		// flushes the buffer, before the broadcast; a failing close also leads to ERROR.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
			cache.write(out);
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		sendBroadcast(new Intent("com.jaldevio.drill.AudioCacheSaver.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.jaldevio.drill.extra.FILENAME", filename));
	}
}
