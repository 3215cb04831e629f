/*
 * Opens the track-info dialog through a row's context menu and reads its fields for four cases: a
 * live stream with a served status page, a stream whose server is gone, a tagged URL track and an
 * untagged asset. The last test calls ShoutcastStatus.parse directly.
 */
package com.jaldevio.drill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Second argument to chooseFromContextMenu; every test here uses it to open the track-info
	 * dialog.
	 */
	private static final int TRACK_INFO = 6;

	private AppStart startWithStream(String uri) {
		AppStart app = new AppStart();
		app.launchWithTrack("stream", uri, "Radio", "On air");
		return app;
	}

	/**
	 * Folds visibility into the result, so one assertion checks both the text and whether the
	 * field shows.
	 */
	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
	}

	@Test
	public void aLiveStreamShowsItsSongTitleAndServerStatus() throws Exception {
		// Fields in order are listeners 3, online 1, peak 10, maximum 100, unique 2 and bitrate
		// 128, then the song title, whose commas survive into the dialog.
		byte[] page = "<html><body>3,1,10,100,2,128,Band - Song, Part 2</body></html>".getBytes(StandardCharsets.UTF_8);
		try (LocalServer server = new LocalServer().serve("/7.html", "text/html", page)) {
			AppStart app = startWithStream(server.url("/stream"));
			app.chooseFromContextMenu(0, TRACK_INFO);
			Dialog dialog = ShadowDialog.getLatestDialog();
			String newline = System.lineSeparator();
			// The track name and the song title are joined with a blank line between them.
			assertEquals("Radio" + newline + newline + "Band - Song, Part 2", text(dialog, R.id.title_text));
			assertEquals(String.join(newline, "Server is online", "Listeners: 3 (2 unique)", "Peak listeners: 10",
					"Maximum listeners: 100", "Bitrate: 128 kbps"), text(dialog, R.id.shoutcast_text));
			assertEquals("On air", text(dialog, R.id.description_text));
			assertEquals("(hidden)", text(dialog, R.id.artist_text));
		}
	}

	@Test
	public void aLiveStreamWhoseServerIsDownShowsTheTitleOnly() throws Exception {
		String uri;
		// The server is closed before launch, so the stream URL has no server behind it.
		try (LocalServer gone = new LocalServer()) {
			uri = gone.url("/stream");
		}
		AppStart app = startWithStream(uri);
		app.chooseFromContextMenu(0, TRACK_INFO);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Without a status page, only the track name shows and the status field is hidden.
		assertEquals("Radio", text(dialog, R.id.title_text));
		assertEquals("(hidden)", text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void aUrlTrackShowsItsTags() {
		String uri = "https://media.example.com/audio/interview.mp3";
		// The metadata is keyed by this exact URI, so row 3 must carry it for the tags to show.
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "The Talk");
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "A Speaker");
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Talks");
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
		AppStart app = new AppStart();
		app.launch();
		app.chooseFromContextMenu(3, TRACK_INFO);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("The Talk", text(dialog, R.id.title_text));
		assertEquals("A Speaker", text(dialog, R.id.artist_text));
		assertEquals("Talks", text(dialog, R.id.album_text));
		assertEquals("2016", text(dialog, R.id.year_text));
	}

	@Test
	public void anAssetWithoutTagsShowsThatItHasNoTitle() {
		AppStart app = new AppStart();
		Activity activity = app.launch();
		app.chooseFromContextMenu(0, TRACK_INFO);
		assertEquals(activity.getString(R.string.track_has_no_title), text(ShadowDialog.getLatestDialog(), R.id.title_text));
	}

	@Test
	public void theStatusPageParserTakesCommasInTheTitleAndRejectsShortOrGarbledBodies() {
		// Everything from the seventh field on is the title; online is the second field (0 here)
		// and bitrate is the sixth (56).
		ShoutcastStatus status = ShoutcastStatus.parse("1,0,2,3,4,56,A, B, C");
		assertEquals("A, B, C", status.getSongTitle());
		assertEquals(56, status.bitrate);
		assertEquals(0, status.online);
		// Too few fields, non-numeric fields and an empty body each return the shared empty
		// instance, checked by identity.
		assertSame(ShoutcastStatus.empty(), ShoutcastStatus.parse("<body>1,1,2,3</body>"));
		assertSame(ShoutcastStatus.empty(), ShoutcastStatus.parse("a,b,c,d,e,f,g"));
		assertSame(ShoutcastStatus.empty(), ShoutcastStatus.parse(""));
	}
}
