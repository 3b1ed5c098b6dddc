package com.dalmerix.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

/** The playlist screen from the app's start: launch, share, rotation and leaving. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	private static String text(Audio294168 activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void launchShowsTitleControlsAndSamplePlaylistThroughTheManager() {
		Audio294168 activity = Host.launch();
		assertTrue(Host.waitFor(() -> activity.playlistView.getAdapter() != null
				&& activity.playlistView.getAdapter().getItemCount() == 3));
		Host.settle();

		assertEquals("Songs", activity.getSupportActionBar().getTitle());
		assertEquals("no track", text(activity, R.id.track_title));
		assertEquals("0:00", text(activity, R.id.time_current));
		assertEquals("0:00", text(activity, R.id.time_total));
		PlaylistAdapter adapter = (PlaylistAdapter) activity.playlistView.getAdapter();
		assertEquals("Remote tone", ((AudioItem) adapter.manager.getItem(1)).title);
		assertTrue(activity.getFileStreamPath("Audio294168_playlist.json").exists());
		assertEquals(PlaylistManagerStatus.SAVED, Audio294168_PlaylistManager.readStatus(activity));
	}

	@Test
	public void shareFromATracksMenuSendsThatTrack() {
		Audio294168 activity = Host.launch();
		Host.waitFor(() -> activity.playlistView.getAdapter() != null);
		RoboMenuItem share = new RoboMenuItem(2);
		share.setGroupId(4);
		activity.onContextItemSelected(share);

		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Sample radio http://localhost:8765/stream", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shareWithNothingPlayingOrSelectedSendsTheScreensTitle() {
		Audio294168 activity = Host.launch();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));

		assertEquals("Listening to Songs", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	private static void select(Audio294168 activity, int group, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
		Host.settle();
	}

	@Test
	public void aTracksMenuPlaysPausesRestartsAndStopsIt() {
		Audio294168 activity = Host.launch();
		Host.waitFor(() -> activity.playlistView.getAdapter() != null);
		select(activity, 14, 0);
		AudioService audio = Host.running(AudioService.class);
		assertTrue(audio.isPlaying());
		assertEquals("Sample tone", audio.getCurrentItem().title);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		select(activity, 16, 0);
		assertTrue(audio.isPaused());
		assertTrue(audio.getCurrentPosition() > 0);
		select(activity, 18, 0);
		assertEquals(0, audio.getCurrentPosition());
		select(activity, 17, 0);
		assertTrue(audio.isStopped());
		assertEquals("no track", text(activity, R.id.track_title));
	}

	@Test
	public void rotationWhilePlayingKeepsTheTrackTitle() {
		Audio294168 activity = Host.launch();
		Host.waitFor(() -> activity.playlistView.getAdapter() != null);
		activity.onPlaylistItemSelected(1);
		Host.settle();
		assertEquals("Remote tone", text(activity, R.id.track_title));

		Audio294168 rotated = Host.recreate();
		assertEquals("Remote tone", text(rotated, R.id.track_title));
	}

	@Test
	public void thePlaylistListDropsItsAdapterWhenTheScreenGoes() {
		Audio294168 activity = Host.launch();
		Host.waitFor(() -> activity.playlistView.getAdapter() != null);
		Host.controller.pause().stop().destroy();

		assertNull(activity.playlistView.getAdapter());
	}
}
