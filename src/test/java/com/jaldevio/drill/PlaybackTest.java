/*
 * Drives a freshly launched activity through row taps, buttons and menu items, and checks
 * AudioService's state and the views it updates. After each action the test idles app.host, so the
 * service starts, binds and callbacks the action caused are carried out before anything is
 * asserted. Track progress runs on the main looper's virtual clock: idleFor moves time forward,
 * which lets a 10 s track end, or lets the paused time display blink, without real waiting. The
 * tests expect the row order Morning Tone, Drill Beat, Evening Tone, Interview, live stream.
 */
package com.jaldevio.drill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private AppStart app;
	private Activity activity;

	@Before
	public void launch() {
		app = new AppStart();
		activity = app.launch();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		app.host.idle();
	}

	private void tapRow(int index) {
		ListView list = activity.findViewById(R.id.recycler);
		// The row comes from the adapter's getView and is clicked directly, so the row view itself
		// must carry the click handler that plays it.
		list.getAdapter().getView(index, null, list).performClick();
		app.host.idle();
	}

	private AudioService service() {
		return app.host.get(AudioService.class);
	}

	private String trackTitle() {
		return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
	}

	/** Lets the playing track run to its end (10 s). */
	private void playToEnd() {
		// Eleven seconds on the looper clock passes the 10 s length that the first test expects,
		// and the host idle then handles whatever the track's end set off.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		app.host.idle();
	}

	@Test
	public void tappingARowPlaysItAndShowsItsTitle() {
		tapRow(0);
		assertEquals(AudioService.PlaybackState.Playing, service().getState());
		assertEquals("Morning Tone", trackTitle());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		// The seek bar's maximum is the length in milliseconds: 10000 ms, shown as "0:10".
		assertEquals(10000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
		assertEquals("0:10", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
	}

	@Test
	public void pauseResumeNextAndPreviousButtons() {
		tapRow(0);
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service().getState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		View time = activity.findViewById(R.id.time_current);
		// Half a second after pausing, the current time is expected to have blinked off.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, time.getVisibility());
		click(R.id.play);
		assertEquals(View.VISIBLE, time.getVisibility());
		assertEquals(AudioService.PlaybackState.Playing, service().getState());
		assertEquals("Morning Tone", service().getCurrentItem().title);
		click(R.id.next);
		assertEquals("Drill Beat", trackTitle());
		assertEquals(AudioService.PlaybackState.Playing, service().getState());
		click(R.id.prev);
		assertEquals("Morning Tone", trackTitle());
	}

	@Test
	public void aPausedScreenStopsBlinkingWhileStoppedAndBlinksAgainWhenBack() {
		tapRow(0);
		click(R.id.pause);
		View time = activity.findViewById(R.id.time_current);
		// Once the activity is stopped, two 500 ms ticks leave the time visible, so blinking is
		// held off while the activity is not shown.
		app.stop();
		for (int tick = 0; tick < 2; tick++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertEquals(View.VISIBLE, time.getVisibility());
		}
		// Restarting and resuming brings the blink back, so one more tick hides the time again.
		app.controller.restart().resume();
		app.host.idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, time.getVisibility());
	}

	@Test
	public void tappingAnotherRowWhilePausedPlaysThatRow() {
		tapRow(0);
		click(R.id.pause);
		tapRow(2);
		assertEquals("Evening Tone", service().getCurrentItem().title);
		assertEquals("Evening Tone", trackTitle());
		assertEquals(AudioService.PlaybackState.Playing, service().getState());
	}

	@Test
	public void stopAndGoToCurrentTrackFromTheOptionsMenu() {
		tapRow(0);
		shadowOf(activity).clickMenuItem(R.id.stop);
		app.host.idle();
		assertEquals(AudioService.PlaybackState.Stopped, service().getState());
		// Stopping is expected to leave no title, and the goto-current-track item then reports
		// through a toast that there is no track.
		assertEquals("", trackTitle());
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anEndedTrackMovesOnByTheRepeatMode() {
		tapRow(0);
		// Under the starting repeat mode, the end of row 0 moves on to row 1, Drill Beat.
		playToEnd();
		assertEquals("Drill Beat", service().getCurrentItem().title);
		// One click on the repeat indicator gives ONE_TRACK, and an ended track then replays
		// itself and keeps playing.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		playToEnd();
		assertEquals("Drill Beat", service().getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, service().getState());
	}

	@Test
	public void theLastTrackStopsUnderOffAndWrapsUnderAllTracks() {
		// Row 4 is the last of five, so its end stops playback. Two clicks then step the repeat
		// mode through ONE_TRACK to ALL_TRACKS, and the same end wraps round to row 0.
		tapRow(4);
		playToEnd();
		assertEquals(AudioService.PlaybackState.Stopped, service().getState());
		click(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		tapRow(4);
		playToEnd();
		assertEquals("Morning Tone", service().getCurrentItem().title);
	}

	@Test
	public void shuffleAndRepeatTogglesShowToastsAndPersistAcrossARestart() {
		click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		// The first activity is stopped and destroyed, so the second launch must find the modes it
		// reads through getCurrentPlaylist without that activity.
		app.stop();
		app.controller.destroy();

		AppStart again = new AppStart();
		again.launch();
		Playlist playlist = Audio199564_PlaylistManager.getCurrentPlaylist();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
	}

	@Test
	public void shuffleOnCopiesTheListsOrderToTheServicesPlaylist() {
		tapRow(0);
		// Turning shuffle on while a track plays is expected to give the service's playlist a
		// shuffle order covering all five rows.
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		Playlist playlist = service().getPlaylist();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		assertEquals(5, playlist.shuffleOrder.size());
	}

	@Test
	public void draggingTheSeekBarSeeksTheService() {
		tapRow(0);
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// Calling the listener with fromUser set to true acts like a drag, so the service seeks to
		// 4000 ms and the current time reads "0:04".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		app.host.idle();
		assertEquals(4000, service().getPosition());
		assertEquals("0:04", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
	}

	@Test
	public void shareSendsTheTrackBeingListenedTo() {
		tapRow(0);
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Morning Tone", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aTrackThatKeepsFailingIsRetriedThenReported() {
		// The shadow makes setting this URL as a data source throw an IOException. Tapping row 3
		// should then use up all retries, leave the service stopped and show the failure in the
		// title.
		ShadowMediaPlayer.addException(DataSource.toDataSource("https://media.example.com/audio/interview.mp3"), new IOException("unreachable"));
		tapRow(3);
		assertEquals(AudioService.PlaybackState.Stopped, service().getState());
		assertEquals(AudioService.MAX_RETRIES, service().retryCount);
		assertEquals("Unable to play Interview", trackTitle());
	}

	@Test
	public void positionAndDurationAreUnknownBeforePrepare() {
		// A service that is only created, with nothing prepared, reports -1 for both its position
		// and its duration.
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		assertEquals(-1, service.getPosition());
		assertEquals(-1, service.getDuration());
		assertTrue(service.isStopped());
	}
}
