/*
 * Launches the real screen and checks its first state, the share intent, each row's long-press
 * menu, rotation and teardown. The static helpers longPress, entry, pick and assertOffered build a
 * row's context menu as a long-press would and choose its entries by group id; SetRingtoneTest
 * reuses them with its own groups. Rows exist only after the list is laid out, so longPress lays
 * it out before it asks for a view holder.
 */
package com.dalmerix.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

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
		// The adapter reads its rows through its manager field; row 1 is the remote track.
		PlaylistAdapter adapter = (PlaylistAdapter) activity.playlistView.getAdapter();
		assertEquals("Remote tone", ((AudioItem) adapter.manager.getItem(1)).title);
		assertTrue(activity.getFileStreamPath("Audio294168_playlist.json").exists());
		assertEquals(PlaylistManagerStatus.SAVED, Audio294168_PlaylistManager.readStatus(activity));
	}

	@Test
	public void shareFromATracksMenuSendsThatTrack() {
		Audio294168 activity = Host.launch();
		Host.waitFor(() -> activity.playlistView.getAdapter() != null);
		// Group 4 on row 2 shares that row's track, and EXTRA_TEXT carries its title and source.
		pick(activity, 4, 2);

		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Sample radio http://localhost:8765/stream", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shareWithNothingPlayingOrSelectedSendsTheScreensTitle() {
		Audio294168 activity = Host.launch();
		// A bare menu item sent to onOptionsItemSelected bypasses the toolbar. With no track
		// current or selected, the screen's title is shared.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));

		assertEquals("Listening to Songs", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	/** A long-press on the row at position: the menu that the row makes. */
	static Menu longPress(Audio294168 activity, int position) {
		activity.playlistView.layout(0, 0, 480, 800);
		// The ContextMenuBuilder collects what the row adds in createContextMenu, without showing
		// anything.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.playlistView.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		return menu;
	}

	/** The menu's entry of that group, or null when it is not offered. */
	static MenuItem entry(Menu menu, int group) {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	/** Chooses that group's entry on the row's long-press menu, as a user does. */
	static void pick(Audio294168 activity, int group, int position) {
		MenuItem item = entry(longPress(activity, position), group);
		assertNotNull("offered: group " + group, item);
		// Goes straight to onContextItemSelected, as the system does after the user taps the
		// entry.
		activity.onContextItemSelected(item);
	}

	private static void select(Audio294168 activity, int group, int position) {
		pick(activity, group, position);
		Host.settle();
	}

	/** The row's menu offers just these of the cache and player entries (groups 11-19). */
	static void assertOffered(Audio294168 activity, int position, Integer... groups) {
		Menu menu = longPress(activity, position);
		Set<Integer> offered = new TreeSet<>();
		for (int i = 0; i < menu.size(); i++) {
			// Groups below 11 are ignored, so only the cache and player entries are compared.
			if (menu.getItem(i).getGroupId() >= 11) {
				offered.add(menu.getItem(i).getGroupId());
			}
		}
		// A TreeSet on both sides makes the comparison independent of order and ignores repeated
		// entries of one group.
		assertEquals(new TreeSet<>(Arrays.asList(groups)), offered);
	}

	@Test
	public void aTracksMenuPlaysPausesRestartsAndStopsIt() {
		Audio294168 activity = Host.launch();
		Host.waitFor(() -> activity.playlistView.getAdapter() != null);
		// Before anything plays, each row offers only group 14, which plays that row.
		assertOffered(activity, 0, 14);
		assertOffered(activity, 2, 14);
		select(activity, 14, 0);
		AudioService audio = Host.running(AudioService.class);
		assertTrue(audio.isPlaying());
		assertEquals("Sample tone", audio.getCurrentItem().title);
		// Once row 0 plays, it offers pause (16), stop (17) and restart (18) instead, while row 2
		// still offers only play.
		assertOffered(activity, 0, 16, 17, 18);
		assertOffered(activity, 2, 14);

		// One second of playback, so the paused position is above zero.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		select(activity, 16, 0);
		assertTrue(audio.isPaused());
		assertTrue(audio.getCurrentPosition() > 0);
		// When paused, row 0 offers play again alongside stop and restart.
		assertOffered(activity, 0, 14, 17, 18);
		select(activity, 18, 0);
		// Restart (18) returns to position 0. Stop (17) then clears the title and leaves only play
		// on offer.
		assertEquals(0, audio.getCurrentPosition());
		select(activity, 17, 0);
		assertTrue(audio.isStopped());
		assertEquals("no track", text(activity, R.id.track_title));
		assertOffered(activity, 0, 14);
	}

	@Test
	public void rotationWhilePlayingKeepsTheTrackTitle() {
		Audio294168 activity = Host.launch();
		Host.waitFor(() -> activity.playlistView.getAdapter() != null);
		// The row is selected through the activity's own callback, so no layout is needed.
		activity.onPlaylistItemSelected(1);
		Host.settle();
		assertEquals("Remote tone", text(activity, R.id.track_title));

		// The recreated screen must still show the title of the playing track.
		Audio294168 rotated = Host.recreate();
		assertEquals("Remote tone", text(rotated, R.id.track_title));
	}

	@Test
	public void leavingTheScreenEndsItsBindingsAndDropsTheListsAdapter() {
		Audio294168 activity = Host.launch();
		Host.waitFor(() -> activity.playlistView.getAdapter() != null);
		// The services went away meanwhile: the connections are told so, and are still bound.
		for (ServiceConnection connection : shadowOf(activity.getApplication()).getBoundServiceConnections()) {
			connection.onServiceDisconnected(null);
		}
		// Pausing and stopping must unbind the connections even though they were told the services
		// disconnected.
		Host.controller.pause().stop();
		assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
		Host.controller.destroy();

		// Destroying the screen clears the list's adapter.
		assertNull(activity.playlistView.getAdapter());
	}
}
