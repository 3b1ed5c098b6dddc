/*
 * Robolectric tests of the track-info dialog that Audio294168 shows from a track's long-press
 * menu, for a bundled asset, a remote file and a live stream. Before each test a SampleServer is
 * started on port 8765, and it is stopped after. Each test picks a menu item with ask and waits
 * for the dialog with awaitInfo. It then reads each row with text, where a hidden row counts as
 * null. One test parses ShoutcastInfo status lines directly, with no dialog.
 */
package com.dalmerix.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalmerix.songs.stubs.SampleServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The path is relative to the working directory. SampleServer strips the extension from this
     * file's name to make the song title, which is why stream titles below end in "sample".
     */
    private static final File SAMPLE = new File("src/main/assets/Audio294168/playlist_776024_591227_294168/sample.ogg");
    /**
     * Track positions, passed to ask as the menu item's id.
     */
    private static final int ASSET = 0, REMOTE = 1, STREAM = 2;
    /**
     * REMOTE_URI uses the same port as the server in startServer, and it is the key under which
     * the shadow retriever's fake metadata and exceptions are registered.
     */
    private static final String STREAM_TITLE = "Sample radio", REMOTE_URI = "http://localhost:8765/remote.ogg";
    private SampleServer server;

    @Before
    public void startServer() throws Exception {
        // A fresh server is made for every test, because stop shuts its executor down and it
        // cannot be started again.
        server = new SampleServer(8765, SAMPLE);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void streamShowsItsServersStatusUnderTitleAndDescription() throws Exception {
        Audio294168 activity = Host.launch();
        // Reading one byte makes sure the server has counted this connection as an open stream and
        // recorded its address, giving "Listeners: 1 (1 unique)" and "Peak listeners: 1". Max 32
        // is the server's LIMIT, and 40 kbps is the bitrate it read from the file.
        try (InputStream listening = new URL("http://localhost:8765/stream").openStream()) {
            listening.read();
            ask(activity, STREAM);
            Dialog dialog = awaitInfo();
            assertEquals(STREAM_TITLE + "\n\nsample", text(dialog, R.id.title_text));
            assertEquals("Stream is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\nBitrate: 40 kbps",
                    text(dialog, R.id.shoutcast_text));
            assertEquals("A live stream from the sample server", text(dialog, R.id.description_text));
            assertNull(text(dialog, R.id.artist_text));
            // Two dialogs were shown: the progress dialog during the fetch, and the info dialog.
            assertEquals(2, ShadowDialog.getShownDialogs().size());
        }
    }

    @Test
    public void withTheServerDownTheStreamShowsItsTitleOnlyAndIsNotFetchedAgain() throws Exception {
        // With the server down the status fetch fails, so only the stream's own title is shown and
        // the status row stays hidden.
        server.stop();
        Audio294168 activity = Host.launch();
        ask(activity, STREAM);
        Dialog dialog = awaitInfo();
        assertEquals(STREAM_TITLE, text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        dialog.dismiss();
        server = new SampleServer(8765, SAMPLE);
        server.start();
        ask(activity, STREAM);
        // Right after the second request no metadata task exists, so the earlier failed result is
        // reused rather than fetched again from the restarted server.
        assertNull(activity.metadataTask);
        awaitInfo();
        // Robolectric prepares a managed dialog only when it makes it: read what a re-show would show.
        assertEquals(Arrays.asList(STREAM_TITLE, ""), Arrays.asList(activity.trackInfoTitle, activity.trackInfoShoutcast));
    }

    @Test
    public void statusLineGivesItsSevenValuesInOrder() {
        // Traced: 3 current, 1 status, 5 peak, 32 max, 2 unique, 40 kbps. Everything after the
        // sixth comma is the title, so the comma inside "Song, live" survives.
        ShoutcastInfo info = new ShoutcastInfo("<html><body>3,1,5,32,2,40,Artist - Song, live</body></html>");
        assertEquals(Arrays.asList(3, 1, 5, 32, 2, 40), Arrays.asList(info.currentListeners, info.status,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
        assertEquals("Artist - Song, live", info.getStreamTitle());
        // A body with no comma-separated fields is rejected.
        assertThrows(IllegalArgumentException.class, () -> new ShoutcastInfo("<html><body>busy</body></html>"));
        // A non-numeric count ("x" in the peak place) is rejected too.
        assertThrows(IllegalArgumentException.class, () -> new ShoutcastInfo("1,1,x,32,1,40,Song"));
    }

    @Test
    public void fileWithTagsShowsArtistAlbumAndYear() {
        // The shadow retriever returns these tags only when the app sets exactly this data source.
        DataSource remote = DataSource.toDataSource(REMOTE_URI);
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Testers");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Samples");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        ask(Host.launch(), REMOTE);
        Dialog dialog = awaitInfo();
        assertEquals("Remote tone", text(dialog, R.id.title_text));
        assertEquals(Arrays.asList("The Testers", "Samples", "2024", "A short tone downloaded from the sample server"),
                Arrays.asList(text(dialog, R.id.artist_text), text(dialog, R.id.album_text),
                        text(dialog, R.id.year_text), text(dialog, R.id.description_text)));
    }

    @Test
    public void fileWithoutTagsShowsTitleAndDescriptionOnly() {
        // No metadata is registered for the asset, so every tag row and the status row are hidden.
        ask(Host.launch(), ASSET);
        Dialog dialog = awaitInfo();
        assertEquals(Arrays.asList("Sample tone", null, null, null, null, "A short tone bundled with the app"),
                Arrays.asList(text(dialog, R.id.title_text), text(dialog, R.id.artist_text), text(dialog, R.id.album_text),
                        text(dialog, R.id.year_text), text(dialog, R.id.shoutcast_text), text(dialog, R.id.description_text)));
    }

    @Test
    public void fileThatCannotBeReadToastsInsteadOfADialog() {
        // Setting this data source now throws, and the app shows a toast instead of the dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(REMOTE_URI), new IllegalArgumentException());
        ask(Host.launch(), REMOTE);
        assertTrue(Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(info());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() {
        Audio294168 activity = Host.launch();
        // The paused executor holds AsyncTask background work until runAll, so the cancel below
        // happens before the fetch runs.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ask(activity, STREAM);
        // While the fetch is pending, the latest dialog is the progress dialog.
        ShadowDialog.getLatestDialog().cancel();
        // Idling the main looper delivers the cancel before any background work runs.
        shadowOf(Looper.getMainLooper()).idle();
        // The fetch finishes only after the cancel; no info dialog may follow, and the pending
        // item must be cleared.
        background.runAll();
        Host.settle();
        assertNull(info());
        assertNull(activity.pendingTrackItem);
    }

    @Test
    public void aShowingDialogComesBackWithItsTextsAfterRecreation() {
        ask(Host.launch(), STREAM);
        Dialog before = awaitInfo();
        // Robolectric's ShadowActivity keeps managed dialogs itself; this is the framework's part:
        // showing ones are dismissed on destroy and made, prepared and shown again on restore.
        before.dismiss();
        // Showing the dialog again on the recreated activity must build a new dialog from the
        // saved title and status texts.
        Host.recreate().showDialog(Audio294168.DIALOG_TRACK_INFO);
        Dialog after = info();
        assertNotSame(before, after);
        assertEquals(STREAM_TITLE + "\n\nsample", text(after, R.id.title_text));
        assertEquals(text(before, R.id.shoutcast_text), text(after, R.id.shoutcast_text));
    }

    /** Chooses "Track info" on the track's long-press menu. */
    private static void ask(Audio294168 activity, int position) {
        // The position becomes the item id. The activity tells "Track info" apart from other menu
        // items by the group id.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    /** The showing track-info dialog, or null. */
    private static Dialog info() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The progress dialog is excluded because it is the latest dialog while a fetch runs, so
        // callers wait until the info dialog replaces it.
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
    }

    private static Dialog awaitInfo() {
        // waitFor polls until the condition holds; the test fails if the dialog never appears.
        assertTrue(Host.waitFor(() -> info() != null));
        return info();
    }

    /** A row's text, or null when the row is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // GONE and INVISIBLE both give null, so assertNull on a row means it is hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
