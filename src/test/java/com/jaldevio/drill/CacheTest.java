/*
 * Tests AudioCacheService against a LocalServer that serves a 20000-byte audio file and a 10-byte
 * HTML page. Each test starts the service with intents and runs the queued work with
 * ServiceHost.idle. It then checks files on disk, item states and the service's broadcasts.
 * broadcasts() empties Robolectric's record on each call, so every call sees only what was sent
 * since the previous one.
 */
package com.jaldevio.drill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * Stripped from each action so the expected lists read as plain names such as "DOWNLOADED".
	 */
	private static final String BROADCAST = "com.jaldevio.drill.AudioCache.broadcast.";
	private final Application context = RuntimeEnvironment.getApplication();
	private final ServiceHost host = new ServiceHost();
	private LocalServer server;
	private String track;

	@Before
	public void serve() throws IOException {
		// A fresh server per test, with two paths: the audio file and a small HTML page.
		server = new LocalServer().serve("/track.mp3", "audio/mpeg", new byte[20000]).serve("/page", "text/html", new byte[10]);
		track = server.url("/track.mp3");
	}

	@After
	public void stopServing() {
		server.close();
	}

	private AudioCacheService send(String action, String extra, String value) {
		context.startService(new Intent("com.jaldevio.drill.AudioCache.action." + action, null, context, AudioCacheService.class)
				.putExtra(extra, value));
		host.idle();
		// Returns the running instance only after idle, so assertions see the state after the work
		// is done.
		return host.get(AudioCacheService.class);
	}

	private AudioCacheService download(String uri) {
		return send("DOWNLOAD", "com.jaldevio.drill.extra.FROM_URI", uri);
	}

	/** The cache service's broadcasts since the last call, status changes left out. */
	private List<String> broadcasts() {
		List<String> sent = new ArrayList<>();
		for (Intent intent : shadowOf(context).getBroadcastIntents()) {
			// Status-change broadcasts are dropped so the expected lists stay short and fixed.
			if (intent.getAction().startsWith(BROADCAST) && !intent.getAction().endsWith("STATUS_CHANGE"))
				sent.add(intent.getAction().substring(BROADCAST.length()));
		}
		shadowOf(context).clearBroadcastIntents();
		return sent;
	}

	@Test
	public void aDownloadLandsInTheCacheFolderAndIsThenAlreadyCached() {
		AudioCacheService cache = download(track);
		File file = new File(cache.getItemPath(track));
		// The cached file must hold exactly the 20000 bytes the server sent.
		assertEquals(20000, file.length());
		assertEquals(cache.getCachePath(), file.getParent());
		assertTrue(cache.isCached(track));
		assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), broadcasts());
		download(track);
		// A second download of a cached URI reports ALREADY_IN_CACHE instead of fetching again.
		assertEquals(Arrays.asList("ALREADY_IN_CACHE"), broadcasts());
	}

	@Test
	public void anHtmlAnswerEndsInAnError() {
		String page = server.url("/page");
		AudioCacheService cache = download(page);
		assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), broadcasts());
		// An answer served as text/html must leave the item in ERROR with no file left behind.
		assertEquals(CacheItem.CacheState.ERROR, cache.getItemStatus(page));
		assertFalse(cache.isCached(page));
		assertFalse(new File(cache.getItemPath(page)).exists());
	}

	@Test
	public void deleteRemovesTheFile() {
		AudioCacheService cache = download(track);
		File file = new File(cache.getItemPath(track));
		// Discards the download's broadcasts so only the deletion's are checked.
		broadcasts();
		send("DELETE", "com.jaldevio.drill.extra.FROM_URI", track);
		assertEquals(Arrays.asList("DELETED"), broadcasts());
		assertFalse(file.exists());
		assertFalse(cache.isCached(track));
		// After deletion the item is still known, back in READY.
		assertEquals(CacheItem.CacheState.READY, cache.getItemStatus(track));
	}

	@Test
	public void aDeletionThatEndsAfterTheServiceStopsStillReportsIt() {
		AudioCacheService cache = download(track);
		File file = new File(cache.getItemPath(track));
		broadcasts();
		context.startService(new Intent("com.jaldevio.drill.AudioCache.action.DELETE", null, context, AudioCacheService.class)
				.putExtra("com.jaldevio.drill.extra.FROM_URI", track));
		// The stop is sent before idle runs the deletion, yet the file must still go and DELETED
		// must still be sent.
		context.stopService(new Intent(context, AudioCacheService.class));
		host.idle();
		assertFalse(file.exists());
		assertEquals(Arrays.asList("DELETED"), broadcasts());
	}

	@Test
	public void aSavedCacheLoadsBackInANewService() {
		AudioCacheService first = download(track);
		String path = first.getItemPath(track);
		send("SAVE_CACHE", "com.jaldevio.drill.extra.FILENAME", "test_cache.dat");
		context.stopService(new Intent(context, AudioCacheService.class));
		host.idle();
		broadcasts();
		// Loaded after the first service was stopped, so the cache state must come from
		// test_cache.dat and not from memory.
		AudioCacheService second = send("LOAD_CACHE", "com.jaldevio.drill.extra.FILENAME", "test_cache.dat");
		assertNotSame(first, second);
		assertEquals(Arrays.asList("LOADED"), broadcasts());
		assertTrue(second.isCached(track));
		assertEquals(path, second.getItemPath(track));
	}

	@Test
	public void theDownloaderReceiverIgnoresUnknownKeys() {
		AudioCacheService cache = send("START", "unused", "");
		// A downloader success for a URI the cache never asked for must not add it or cause any
		// cache broadcast.
		context.sendBroadcast(new Intent("com.jaldevio.drill.FileDownloader.broadcast.DOWNLOADED")
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.jaldevio.drill.extra.FROM_URI", track));
		host.idle();
		assertFalse(cache.isItemKnown(track));
		assertTrue(broadcasts().isEmpty());
	}

	@Test
	public void aFileAskedForDuringASaveLoadsOnceTheSaveEnds() {
		AudioCacheService cache = send("START", "unused", "");
		// A file name waits as pending; two saves are queued before idle. Only one SAVED is
		// expected, followed by loading the pending file, which then becomes current and leaves
		// pending empty.
		cache.pendingFileName = "next_cache.dat";
		cache.saveCacheToFile("current_cache.dat");
		cache.saveCacheToFile("current_cache.dat");
		host.idle();
		assertEquals(Arrays.asList("SAVED", "LOADED"), broadcasts());
		assertEquals("next_cache.dat", cache.currentFileName);
		assertEquals("", cache.pendingFileName);
	}

	@Test
	public void cancelStopsADownload() {
		context.startService(new Intent("com.jaldevio.drill.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class)
				.putExtra("com.jaldevio.drill.extra.FROM_URI", track));
		// The cancel is queued before idle runs the download, and it must leave the item CANCELLED
		// with its temporary file removed.
		context.startService(new Intent(FileDownloader.ACTION_CANCEL, null, context, FileDownloader.class)
				.putExtra("com.jaldevio.drill.extra.FROM_URI", track));
		host.idle();
		AudioCacheService cache = host.get(AudioCacheService.class);
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getItemStatus(track));
		assertFalse(new File(cache.getTempPath(track)).exists());
	}
}
