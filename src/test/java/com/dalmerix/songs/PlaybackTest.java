/*
 * Drives the playlist screen through its widgets, menu and seek bar, and checks both what the
 * screen shows and what the running AudioService reports. Every test first calls start, which
 * launches the screen and waits until the list holds the three sample tracks. Each small helper
 * performs one user action and then calls Host.settle, so the next assertion sees the result of
 * that action. Playback time advances only through playFor, which idles the main looper by a set
 * number of milliseconds, so positions and blinking are checked against that simulated clock. Some
 * tests reach below the screen: they fire the shadow MediaPlayer's completion listener, register a
 * failing data source, start a second AudioService directly, or call the audio-focus listener that
 * the service registered.
 */
package com.dalmerix.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** Playing the sample playlist from the app's start: the screen's controls driving the real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * The screen under test. It is set anew by every call to start, including the second launch in
	 * the shuffle test.
	 */
	private Audio294168 activity;

	/**
	 * Precondition for every helper below: activity is assigned and its adapter holds the three
	 * rows. If the rows never arrive, the assertTrue fails the test at once, instead of a later
	 * tap failing on a missing view holder.
	 */
	private void start() {
		activity = Host.launch();
		assertTrue(Host.waitFor(() -> activity.playlistView.getAdapter() != null
				&& activity.playlistView.getAdapter().getItemCount() == 3));
		Host.settle();
	}

	private void tap(int position) {
		// Laying the list out at a fixed 480 by 800 creates view holders for the visible rows.
		// Without the layout, findViewHolderForAdapterPosition returns null and the click throws.
		activity.playlistView.layout(0, 0, 480, 800);
		activity.playlistView.findViewHolderForAdapterPosition(position).itemView.performClick();
		Host.settle();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		Host.settle();
	}

	private void menu(int id) {
		// clickMenuItem goes through the activity's options-menu handling, as a user choosing the
		// entry would.
		shadowOf(activity).clickMenuItem(id);
		Host.settle();
	}

	private void playFor(long millis) {
		// Advances the main looper's clock by millis and runs whatever falls due in that time,
		// which is how the position updates and the blinking timers get to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		Host.settle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private AudioService service() {
		return Host.running(AudioService.class);
	}

	@Test
	public void tappingTheSecondTrackPlaysIt() {
		start();
		tap(1);

		assertEquals("Remote tone", text(R.id.track_title));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		// The expected total uses the same formatter as the screen, so the check holds whatever
		// value TRACK_MILLIS has.
		assertEquals(TimeFormatter.format(Host.TRACK_MILLIS), text(R.id.time_total));
		playFor(1100);
		// The third argument is a tolerance: any progress from 1000 to 1200 passes.
		assertEquals(1100, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress(), 100);
		// 1100 ms is shown in whole seconds as 0:01.
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void pauseBlinksPlayResumesNextAndPreviousMoveSeekMoves() {
		start();
		tap(1);
		playFor(1000);
		click(R.id.pause);
		assertTrue(shown(R.id.play));
		assertTrue(service().isPaused());
		// While paused the current time blinks: after 500 ms it is hidden, and after another 500
		// ms it is shown again.
		playFor(500);
		assertFalse(shown(R.id.time_current));
		playFor(500);
		assertTrue(shown(R.id.time_current));

		click(R.id.play);
		assertTrue(shown(R.id.pause));
		// Resuming keeps the position reached before the pause, about 1000 ms within a 100 ms
		// tolerance.
		assertEquals(1000, service().getCurrentPosition(), 100);
		assertEquals("Remote tone", text(R.id.track_title));

		// From track 1, next moves to track 2 and previous moves back to track 1.
		click(R.id.next);
		assertEquals("Sample radio", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Remote tone", text(R.id.track_title));

		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// Calls the seek bar's listener directly with fromUser true, as a drag by the user would.
		// The service must then be exactly at 1500 ms, which is shown as 0:01.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		Host.settle();
		assertEquals(1500, service().getCurrentPosition());
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void stopButtonAndMenuReturnToNoTrack() {
		start();
		// Runs the same scenario twice, stopping first with the on-screen button and then with the
		// menu entry. This shows that both routes reset the title, the time and the play button.
		for (int i = 0; i < 2; i++) {
			tap(0);
			playFor(1100);
			assertEquals("Sample tone", text(R.id.track_title));
			if (i == 0) {
				click(R.id.stop);
			} else {
				menu(R.id.stop);
			}
			assertEquals("no track", text(R.id.track_title));
			assertEquals("0:00", text(R.id.time_current));
			assertTrue(shown(R.id.play));
			assertTrue(service().isStopped());
		}
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuReachTheServiceAndAreKept() {
		start();
		tap(0);
		ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
		// The indicator's filter before any change stands for the off state. The later checks
		// compare against it rather than against a specific color.
		Object off = shuffle.getColorFilter();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertNotEquals(off, shuffle.getColorFilter());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		// Turning shuffle on builds a shuffle order that covers all three tracks.
		assertEquals(3, service().getPlaylist().shuffleOrder.size());
		menu(R.id.shuffle_mode_off);
		assertEquals(off, shuffle.getColorFilter());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
		// Shuffle is turned on again so that its on state is the one kept across the relaunch
		// below.
		menu(R.id.shuffle_mode_on);

		ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
		// Each click on the repeat indicator moves to the next mode, announced by a toast: the
		// first click gives repeat one track, the second gives repeat all.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		menu(R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
		// Single-track repeat is left set so the relaunch can show that it was kept.
		menu(R.id.repeat_mode_single);

		// Ends the first screen completely before start launches a new one. The indicators on the
		// new screen must therefore come from kept state, not from the old views.
		Host.controller.pause().stop().destroy();
		start();
		assertNotEquals(off, ((ImageButton) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
		assertEquals(R.drawable.ic_repeat_one_black_24dp,
				shadowOf(((ImageButton) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
	}

	@Test
	public void theEndOfATrackFollowsTheRepeatMode() {
		// A one-element array lets the lambda store the shadow of the most recently created
		// player. The listener must be set before start so that the service's player is captured.
		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = shadow);
		start();
		tap(0);
		menu(R.id.repeat_mode_single);
		// With single repeat, playing one full track length leaves the same track playing.
		playFor(Host.TRACK_MILLIS);
		assertEquals("Sample tone", text(R.id.track_title));
		assertTrue(service().isPlaying());

		menu(R.id.repeat_mode_off);
		// With repeat off, each full track length moves on to the next track in order.
		playFor(Host.TRACK_MILLIS);
		assertEquals("Remote tone", text(R.id.track_title));
		playFor(Host.TRACK_MILLIS);
		assertEquals("Sample radio", text(R.id.track_title));
		// At the last track the completion is fired directly on the player. With repeat off the
		// playlist ends, and the title shows no track.
		player[0].invokeCompletionListener();
		Host.settle();
		assertEquals("no track", text(R.id.track_title));

		menu(R.id.repeat_mode_all);
		// With repeat all, the end of the last track (index 2) wraps around to the first.
		tap(2);
		player[0].invokeCompletionListener();
		Host.settle();
		assertEquals("Sample tone", text(R.id.track_title));
	}

	@Test
	public void aSourceThePlayerCannotOpenShowsTheErrorInTheTitle() {
		// Registers an IOException for the remote track's source, so opening track 1 fails. The
		// exception must be registered before start creates the player.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/remote.ogg"), new IOException("refused"));
		start();
		tap(1);

		assertEquals("Unable to play Remote tone", text(R.id.track_title));
		assertTrue(shown(R.id.play));
		assertTrue(service().isStopped());
	}

	@Test
	public void goToCurrentTrackToasts() {
		start();
		// Nothing has been tapped yet, so the entry can only report that no track is playing.
		menu(R.id.goto_current_track);

		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anAutoplayForAPlaylistTheServiceLacksLoadsTheSavedPlaylistFirst() {
		start();
		Context app = RuntimeEnvironment.getApplication();
		// A second AudioService is built outside the screen, so it holds no playlist when the play
		// command arrives.
		AudioService fresh = Robolectric.buildService(AudioService.class).create().get();
		// The load intent for the saved playlist file goes in as a PendingIntent. The service must
		// use it to obtain the playlist it lacks, then play track 1 from it.
		Intent load = Audio294168_PlaylistManager.createLoadIntent(app, "Audio294168_playlist.json");
		// Flags 0 and start id 1 match a first start command.
		fresh.onStartCommand(new Intent(fresh.getPlayAction())
				.putExtra("com.dalmerix.songs.extra.TRACK_INDEX", 1)
				.putExtra("com.dalmerix.songs.extra.PLAYLIST_ID", "Audio294168/playlist_776024_591227_294168")
				.putExtra("com.dalmerix.songs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)), 0, 1);
		// The playlist is loaded through the playlist manager before playback, so the test waits
		// for playback to start rather than asserting at once.
		assertTrue(Host.waitFor(fresh::isPlaying));

		assertEquals("Remote tone", fresh.getNowPlayingText());
		assertEquals(3, fresh.getPlaylist().size());
	}

	@Test
	public void aPassingLossOfAudioFocusPausesUntilItReturnsALastingOneStays() {
		start();
		tap(0);
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
		// A transient loss pauses, as the play button shows, and regaining focus resumes.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		Host.settle();
		assertTrue(shown(R.id.play));
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		Host.settle();
		assertTrue(shown(R.id.pause));

		// After a lasting loss, a later gain does not resume playback, which stays paused.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		Host.settle();
		assertTrue(shown(R.id.play));
	}
}
