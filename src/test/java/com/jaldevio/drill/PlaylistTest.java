/*
 * Tests the playlist manager's load, expand and save flow as seen through its broadcasts, and also
 * Playlist's own stepping, shuffle order, saving and identity check. managerBroadcasts turns the
 * broadcasts recorded by the shadow into short strings such as "PLAYLIST_NOT_LOADED NOT_FOUND" and
 * then clears them, so each call sees only what was sent since the previous call. The manager's
 * current playlist is static, so it is reset to null before every test, and tests that start the
 * manager directly create a ServiceHost first so that idle delivers their intent.
 */
package com.jaldevio.drill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toolbar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Stripped from each matching action so that only its last word remains.
	 */
	private static final String PREFIX = "com.jaldevio.drill.Audio199564.PlaylistManager.broadcast.";
	private final Application context = RuntimeEnvironment.getApplication();

	@Before
	public void clear() {
		Audio199564_PlaylistManager.setCurrentPlaylist(null);
	}

	/** The playlist manager's broadcasts so far, by their last action word and status. */
	private List<String> managerBroadcasts() {
		List<String> sent = new ArrayList<>();
		for (Intent intent : shadowOf(context).getBroadcastIntents()) {
			if (intent.getAction().startsWith(PREFIX)) {
				String status = intent.getStringExtra("com.jaldevio.drill.PlaylistManager.extra.STATUS");
				// The status extra is added after a space only when it is present, so
				// "PLAYLIST_EXPANDED" stays bare.
				sent.add(intent.getAction().substring(PREFIX.length()) + (status != null ? " " + status : ""));
			}
		}
		// Clearing makes each call return only what is new since the previous call.
		shadowOf(context).clearBroadcastIntents();
		return sent;
	}

	/**
	 * Builds a playlist with one track per type given, using "t0", "t1", … for every string array,
	 * so tracks differ only by index and type.
	 */
	private Playlist playlist(String... types) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.name = "Audio199564/test";
		String[] names = new String[types.length];
		for (int i = 0; i < types.length; i++)
			names[i] = "t" + i;
		builder.setTracks(names, names, names, types);
		return builder.build();
	}

	@Test
	public void aFirstStartExpandsTheArraysShowsThemAndSaves() throws Exception {
		AppStart app = new AppStart();
		app.launch();
		// On a first start no saved file exists, so the expected order is: not found, expanded
		// from the arrays, then saved to the JSON file.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts());
		assertEquals("Live Radio - A live stream", app.rows().get(4));
		assertTrue(new File(context.getFilesDir(), "Audio199564_playlist.json").exists());
	}

	@Test
	public void aSecondStartLoadsTheSavedPlaylist() {
		AppStart first = new AppStart();
		first.launch();
		List<String> rows = first.rows();
		first.stop();
		first.controller.destroy();
		// Draining the first start's broadcasts here leaves only the second start's broadcasts for
		// the check below.
		managerBroadcasts();

		AppStart second = new AppStart();
		second.launch();
		// A second start loads the saved file and saves again without expanding, and it must show
		// the same rows.
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), managerBroadcasts());
		assertEquals(rows, second.rows());
	}

	@Test
	public void aPlaylistSavedMoreThanADayAgoIsStaleAndExpandedAgain() throws Exception {
		AppStart first = new AppStart();
		first.launch();
		first.stop();
		first.controller.destroy();
		File file = new File(context.getFilesDir(), "Audio199564_playlist.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// Two days is 2 × 86400000 ms = 48 h, more than a day, so the next start is expected to
		// report STALE and expand again.
		json.put("savedAt", System.currentTimeMillis() - 2 * 86400000L);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		managerBroadcasts();

		new AppStart().launch();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts());
	}

	@Test
	public void refreshExpandsAgainWithTheSpinnerUntilDone() {
		AppStart app = new AppStart();
		Activity activity = app.launch();
		managerBroadcasts();
		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		MenuItem refresh = menu.findItem(R.id.refresh);
		// The refresh action is expected to set a spinner action view at once and to remove it
		// only once idling has finished the expand and save.
		menu.performIdentifierAction(R.id.refresh, 0);
		assertNotNull(refresh.getActionView());
		app.host.idle();
		assertNull(refresh.getActionView());
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts());
		assertEquals(5, app.rows().size());
	}

	@Test
	public void loadingAMissingFileIsNotFound() {
		ServiceHost host = new ServiceHost();
		// LOAD is sent straight to the manager with a file name that does not exist, and
		// readStatus is expected to report the same NOT_FOUND as the broadcast.
		context.startService(new Intent("com.jaldevio.drill.Audio199564.PlaylistManager.action.LOAD", null, context, Audio199564_PlaylistManager.class)
				.putExtra("com.jaldevio.drill.PlaylistManager.extra.FILENAME", "none.json"));
		host.idle();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), managerBroadcasts());
		assertEquals(PlaylistStatus.NOT_FOUND, Audio199564_PlaylistManager.readStatus(context));
	}

	@Test
	public void anExpandRequestMissingAnArrayIdEndsInAnExpandError() {
		ServiceHost host = new ServiceHost();
		Audio199564_PlaylistManager.setCurrentPlaylist(playlist("asset"));
		// Only the files array id is given, so expanding is expected to fail with ERROR_EXPANDING.
		context.startService(new Intent("com.jaldevio.drill.Audio199564.PlaylistManager.action.EXPAND", null, context, Audio199564_PlaylistManager.class)
				.putExtra("com.jaldevio.drill.PlaylistManager.extra.FILES_RES_ID", R.array.Audio199564_track_files));
		host.idle();
		assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), managerBroadcasts());
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio199564_PlaylistManager.readStatus(context));
	}

	@Test
	public void aSavedPlaylistLoadsBackTheSame() throws Exception {
		Playlist saved = playlist("asset", "url", "stream");
		saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		saved.shuffle();
		saved.setCurrentIndex(2);
		// The loader writes the playlist to a data stream, and reading it back must give the same
		// items, shuffle order, current index and identity.
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(context.getFilesDir(), "p.json")))) {
			new Playlist.PlaylistLoader(saved).write(out);
		}
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "p.json");
		Playlist loaded = new Playlist(loader, context);
		assertEquals(saved.items, loaded.items);
		assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
		assertEquals(2, loaded.getCurrentIndex());
		// The builder's name was "Audio199564/test", and the folder is expected to be
		// "Audio199564".
		assertEquals("Audio199564", loaded.folder);
		assertTrue(loaded.isSameAs(saved));
		// savedAt is stamped when the playlist is written, so it is expected to fall within the
		// last minute.
		assertTrue(System.currentTimeMillis() - loader.savedAt < 60000);
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		// Three tracks with index 2 current, the last. Under OFF, next returns -1 and the index
		// stays at 2.
		Playlist playlist = playlist("asset", "asset", "asset");
		playlist.setCurrentIndex(2);
		assertEquals(-1, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, playlist.getCurrentIndex());

		// Under ONE_TRACK, an ended track gives 2 again, while a manual next returns -1 as it
		// would under OFF. Previous from 2 gives 1.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertEquals(2, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(-1, playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, playlist.previous());

		// Under ALL_TRACKS, next from 2 wraps to 0, and previous from there wraps back to 2. Under
		// OFF, previous from 0 returns -1.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(2);
		assertEquals(0, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, playlist.previous());
		playlist.setCurrentIndex(0);
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		assertEquals(-1, playlist.previous());
	}

	@Test
	public void previousWithNoCurrentTrackGivesTheLastUnderAllTracks() {
		Playlist playlist = playlist("asset", "asset", "asset", "asset");
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// With no current index set, previous under ALL_TRACKS gives the last index, 3 of 0–3.
		assertEquals(3, playlist.previous());
	}

	@Test
	public void shuffledPlaylistsMoveInTheShuffleOrder() {
		Playlist playlist = playlist("asset", "asset", "asset");
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// The order 2, 0, 1 puts current index 2 first, so next gives 0, then 1, then -1 at the
		// end of the order, and previous from 1 gives 0.
		playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
		playlist.setCurrentIndex(2);
		assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(-1, playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.previous());
		playlist.shuffle();
		// The TreeSet sorts the new order, so the check shows that each index 0 to 2 appears in
		// it.
		assertEquals(Arrays.asList(0, 1, 2), new ArrayList<>(new java.util.TreeSet<>(playlist.shuffleOrder)));
	}

	@Test
	public void isSameAsComparesIdentityNotContents() {
		Playlist a = playlist("asset");
		Playlist b = playlist("asset", "url");
		// Playlists with different tracks still count as the same, but a different ownerClassName,
		// or null, does not.
		assertTrue(a.isSameAs(b));
		b.ownerClassName = "Other";
		assertFalse(a.isSameAs(b));
		assertFalse(a.isSameAs(null));
	}
}
