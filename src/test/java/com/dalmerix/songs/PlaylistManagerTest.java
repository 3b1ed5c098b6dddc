/*
 * Sends action intents straight to Audio294168_PlaylistManager's onStartCommand. Each test then
 * checks the local broadcasts the manager answers with, the playlist it makes current, the saved
 * file and the status that readStatus returns. setUp clears the static current playlist and the
 * broadcast-manager singleton, then registers one receiver for all five broadcast actions, so each
 * test sees only its own replies, in order, through await. expand does what the screen does: it
 * makes an empty playlist current and asks for expansion from four resource arrays with saving
 * afterwards, which yields EXPANDED followed by SAVED. The last test goes through the launched
 * screen instead, to check the Refresh menu's spinner.
 */
package com.dalmerix.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The playlist manager loads, expands, saves and cancels, through the real service. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the manager's action and broadcast names; extras use the separate prefix X.
     */
    private static final String P = "com.dalmerix.songs.Audio294168.PlaylistManager.";
    private static final String X = "com.dalmerix.songs.PlaylistManager.extra.";
    private static final String FILE = "Audio294168_playlist.json";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, used as the largest age at which
     * a saved file still loads.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order; await takes them from the front.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private final IntentFilter filter = new IntentFilter();
    private ServiceController<Audio294168_PlaylistManager> controller;
    /**
     * Goes up with each send so every command gets a distinct start id, as the system would give.
     */
    private int startId;

    @Before
    public void setUp() {
        // The current playlist is static, so a value left by an earlier test is cleared first.
        Audio294168_PlaylistManager.setCurrentPlaylist(null);
        // Screens of earlier tests stay registered with the singleton and would answer these broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The default category is added so that broadcasts carrying it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The service is only created; commands reach it through send.
        controller = Robolectric.buildService(Audio294168_PlaylistManager.class).create();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
    }

    private Intent intent(String action) {
        // Every command names the same file and targets the manager class explicitly.
        return new Intent(P + "action." + action, null, app, Audio294168_PlaylistManager.class).putExtra(X + "FILENAME", FILE);
    }

    private void send(Intent intent) {
        // onStartCommand is called directly on the test thread. The manager's work runs on its own
        // service looper, which is why replies have to be awaited.
        controller.get().onStartCommand(intent, 0, ++startId);
    }

    private void load(long maxAge) {
        // maxAge is the oldest the saved file may be, in milliseconds, for it to load. An older
        // file gives STALE, as fileOlderThanMaxAgeIsStale shows.
        send(intent("LOAD").putExtra(X + "MAX_AGE_MILLISECS", maxAge));
    }

    /** What the screen sends: an empty playlist made current, then EXPAND from the four arrays. */
    private void expand() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audio294168/playlist_776024_591227_294168";
        Audio294168_PlaylistManager.setCurrentPlaylist(builder.build());
        send(intent("EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio294168_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio294168_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio294168_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio294168_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true));
    }

    /** The next broadcast, which must be the one named; status is its STATUS extra, or null. */
    private Intent await(String broadcast, String status) {
        // Polls for up to 5 seconds. Idling the main looper delivers queued local broadcasts, and
        // the short sleep lets the worker thread make progress between rounds.
        for (long end = System.currentTimeMillis() + 5000; received.isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt becomes an assertion error, so the test fails instead of ending the
                // wait silently.
                throw new AssertionError(e);
            }
        }
        // The first broadcast received must be the expected one, so an extra or reordered
        // broadcast fails here.
        assertFalse("no broadcast " + broadcast, received.isEmpty());
        Intent intent = received.remove(0);
        assertEquals(P + "broadcast." + broadcast, intent.getAction());
        // A null status asserts that the broadcast carries no STATUS extra.
        assertEquals(status, intent.getStringExtra(X + "STATUS"));
        return intent;
    }

    private PlaylistManagerStatus status() {
        return Audio294168_PlaylistManager.readStatus(app);
    }

    @Test
    public void firstStartFindsNoFileThenExpandsAndSaves() {
        load(DAY);
        // No saved file exists yet, so LOAD reports NOT_FOUND instead of loading.
        await("PLAYLIST_NOT_LOADED", "NOT_FOUND");
        // A player that holds this playlist goes on with the expanded tracks.
        Playlist.PlaylistBuilder held = new Playlist.PlaylistBuilder(app);
        held.path = "Audio294168/playlist_776024_591227_294168";
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        // The player's playlist has the same path but no tracks. After expansion it must hold the
        // same items as the manager's current playlist.
        audio.get().setPlaylist(held.build());
        expand();
        Intent expanded = await("PLAYLIST_EXPANDED", null);
        Playlist playlist = Audio294168_PlaylistManager.getCurrentPlaylist();
        // The EXPANDED broadcast carries the id of the playlist that became current.
        assertEquals(playlist.playlistId, expanded.getStringExtra(X + "PLAYLIST_ID"));
        String[] files = app.getResources().getStringArray(R.array.Audio294168_track_files);
        String[] titles = app.getResources().getStringArray(R.array.Audio294168_track_titles);
        assertEquals(3, playlist.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(files[i], playlist.getItem(i).uri);
            assertEquals(titles[i], playlist.getItem(i).title);
        }
        // Track types come from the fourth array: index 2 is a stream and index 1 is not.
        assertTrue(playlist.getItem(2).type.isStream());
        assertFalse(playlist.getItem(1).type.isStream());
        assertEquals(playlist.items, audio.get().getPlaylist().items);
        audio.destroy();
        // SAVED follows EXPANDED because expand asks for a save after expanding. Afterwards the
        // file is non-empty and the status is SAVED.
        assertEquals(FILE, await("PLAYLIST_SAVED", null).getStringExtra(X + "FILENAME"));
        assertTrue(app.getFileStreamPath(FILE).length() > 0);
        assertEquals(PlaylistManagerStatus.SAVED, status());
    }

    /** Saved as onStop saves it: the current track and shuffle order come back within a day. */
    @Test
    public void loadWithinADayGivesTheSavedPlaylist() {
        expand();
        await("PLAYLIST_EXPANDED", null);
        await("PLAYLIST_SAVED", null);
        Playlist saved = Audio294168_PlaylistManager.getCurrentPlaylist();
        // The index and the shuffle state are changed after the first save, then saved again. This
        // shows that they are written too, not only the items.
        saved.setCurrentIndex(2);
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.shuffle();
        send(intent("SAVE"));
        await("PLAYLIST_SAVED", null);
        // With the current playlist cleared, the LOAD below has to read the file rather than
        // return the playlist already in memory.
        Audio294168_PlaylistManager.setCurrentPlaylist(null);
        // Screens of earlier tests stay registered with the singleton and would answer these broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);

        load(DAY);
        Intent loaded = await("PLAYLIST_LOADED", null);
        Playlist playlist = Audio294168_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.playlistId, loaded.getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(saved.items, playlist.items);
        assertEquals(saved.shuffleOrder, playlist.shuffleOrder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        // A load within the max age leaves the status FRESH, unlike SAVED after a write.
        assertEquals(PlaylistManagerStatus.FRESH, status());
    }

    @Test
    public void fileOlderThanMaxAgeIsStale() throws InterruptedException {
        expand();
        await("PLAYLIST_EXPANDED", null);
        await("PLAYLIST_SAVED", null);
        // After a 20 ms sleep, only 10 ms of age is allowed, so the just-saved file is at least 20
        // ms old against a 10 ms limit, which gives STALE.
        Thread.sleep(20);
        load(10);
        await("PLAYLIST_NOT_LOADED", "STALE");
    }

    /** CANCEL arrives on the main thread while the worker still holds the LOAD. */
    @Test
    public void cancelWhileLoadingDropsThePlaylist() {
        expand();
        await("PLAYLIST_EXPANDED", null);
        await("PLAYLIST_SAVED", null);
        Playlist current = Audio294168_PlaylistManager.getCurrentPlaylist();
        // The service's worker looper, read by reflection. Pausing it holds the LOAD queued, so
        // the CANCEL sent next is seen while the LOAD is still pending.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).pause();
        load(DAY);
        send(intent("CANCEL"));
        shadowOf(worker).unPause();
        await("ERROR", "CANCELLED_LOADING");
        // Cancelling drops the loaded playlist: the one that expand made current stays current.
        assertSame(current, Audio294168_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, status());
    }

    @Test
    public void expandOrSaveWithoutPlaylistIsAnError() {
        // No playlist is current after setUp, so EXPAND has nothing to fill and reports
        // ERROR_EXPANDING.
        send(intent("EXPAND"));
        await("ERROR", "ERROR_EXPANDING");
        assertEquals(PlaylistManagerStatus.ERROR_EXPANDING, status());
        // SAVE likewise fails with ERROR_SAVING and writes no file.
        send(intent("SAVE"));
        await("ERROR", "ERROR_SAVING");
        assertFalse(app.getFileStreamPath(FILE).exists());
        assertEquals(PlaylistManagerStatus.ERROR_SAVING, status());
    }

    /** From the screen: the list is filled at launch; Refresh spins until the expanded list arrives. */
    @Test
    public void refreshShowsSpinnerUntilExpanded() {
        Audio294168 activity = Host.launch();
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(app.getFileStreamPath(FILE).exists());
        // Broadcasts from the launch are dropped so that received.get(0) below is the reply to
        // Refresh.
        received.clear();
        Toolbar bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem refresh = bar.getMenu().findItem(R.id.refresh);
        // There is no action view before Refresh. While refreshing, the item shows a ProgressBar
        // in its place, which goes away once the expanded list arrives.
        assertNull(refresh.getActionView());
        assertTrue(bar.getMenu().performIdentifierAction(R.id.refresh, 0));
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        // After settling, EXPANDED must be the first reply, and the spinner must be gone.
        Host.settle();
        assertEquals(P + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertNull(refresh.getActionView());
        assertEquals(3, list.getAdapter().getItemCount());
        assertNotNull(Audio294168_PlaylistManager.getCurrentPlaylist());
    }
}
