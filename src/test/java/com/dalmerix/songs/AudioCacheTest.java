/*
 * Drives AudioCacheService, FileDownloader, FileFetcher and AudioCacheLoader against a local
 * SampleServer and observes them through a receiver that records the app's local broadcasts. serve
 * resets Host at the start of each test, so no service or broadcast state carries over. Helpers
 * create the cache service through Host, register the receiver after it and set its current cache
 * file. Later tests launch the screen and act through ScreenTest.pick. Every wait goes through
 * Host.waitFor, whose result is asserted because it returns false on timeout.
 */
package com.dalmerix.songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dalmerix.songs.CacheItem.CacheState;
import com.dalmerix.songs.stubs.SampleServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The audio cache service on its own, then from the screen, with Host playing the system. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of the app's action and extra names; count adds it, so callers pass only the rest.
     */
    private static final String P = "com.dalmerix.songs.";
    /**
     * The one file SampleServer serves; downloads are compared with its bytes and length.
     */
    private static final File SAMPLE = new File("src/main/assets/Audio294168/playlist_776024_591227_294168/sample.ogg");

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private SampleServer server;
    private String url;
    /**
     * Notification text at the latest PROGRESS broadcast, or null until one arrives.
     */
    private CharSequence progressText;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            // The notification is read when the broadcast arrives, because later it may be
            // removed, as several tests expect.
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            if (intent.getAction().endsWith("PROGRESS") && shown != null) {
                progressText = shown.extras.getCharSequence(Notification.EXTRA_TEXT);
            }
        }
    };

    private void serve(int port) throws Exception {
        // Each test is a new process: no broadcast manager (with earlier tests' receivers) and no cache maps yet.
        Host.reset();
        // Port 0 means any free port, found by briefly binding a ServerSocket. The screen tests
        // pass 8765, the port in the playlist's localhost URLs.
        if (port == 0) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
        }
        SampleServer started = new SampleServer(port, SAMPLE);
        started.start();
        // server is set only once start returns, so tearDown never stops a server that failed to
        // start. A second serve overwrites it, so the caller must keep the first.
        server = started;
        url = "http://localhost:" + port;
    }

    /** Registered after the cache service, so the service has acted on a broadcast when it is recorded. */
    private void listen() {
        IntentFilter filter = new IntentFilter();
        // Every category of an intent must be in the filter, so adding CATEGORY_DEFAULT lets
        // broadcasts that carry it match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The eight actions cover both the cache service's and the downloader's broadcasts.
        for (String action : "AudioCache.broadcast.DOWNLOADING AudioCache.broadcast.DOWNLOADED AudioCache.broadcast.DELETED AudioCache.broadcast.SAVED FileDownloader.broadcast.PROGRESS FileDownloader.broadcast.CANCELLED FileDownloader.broadcast.DOWNLOADED FileDownloader.broadcast.ERROR".split(" ")) {
            filter.addAction(P + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        if (server != null) {
            server.stop();
        }
        // A download still running ends here, so its broadcasts reach no later test's services.
        Host.settle();
    }

    /** Neither the file nor a partial download of it is in its folder. */
    private static boolean noPartsLeft(File file) {
        // Any name that starts with the file's name counts, so for a.ogg a name such as a.ogg.tmp
        // does too.
        return file.getParentFile().list((dir, name) -> name.startsWith(file.getName())).length == 0;
    }

    private long count(String action) {
        return broadcasts.stream().filter(intent -> intent.getAction().equals(P + action)).count();
    }

    /** A cache service whose current file is name, as the screen makes it. */
    private AudioCacheService cache(String name) throws Exception {
        // Host.service only creates the service; it is neither started nor bound, so
        // endUnheldServices never ends it.
        AudioCacheService cache = Host.service(AudioCacheService.class, new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
        listen();
        cache.setCurrentFile(name, false);
        return cache;
    }

    private Intent toDownloader(String action, String uri) {
        return new Intent(action, null, app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, uri);
    }

    @Test
    public void downloadFillsTheCacheFolderAndItsFileForTheNextService() throws Exception {
        serve(0);
        AudioCacheService cache = cache("t1.dat");
        String uri = url + "/remote.ogg";
        // Sent as a started intent, so Host.deliver runs onStartCommand, unlike the direct calls
        // in later tests.
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri));
        assertTrue(Host.waitFor(() -> count("AudioCache.broadcast.SAVED") == 1));

        assertEquals(1L, count("AudioCache.broadcast.DOWNLOADING"));
        assertEquals(1L, count("FileDownloader.broadcast.PROGRESS"));
        assertEquals(1L, count("AudioCache.broadcast.DOWNLOADED"));
        // progressText must be non-null here, meaning the notification was showing when PROGRESS
        // arrived.
        assertTrue(progressText.toString().endsWith("remote.ogg"));
        assertEquals(new File(cache.currentMap.getDirectory()), new File(cache.getPath(uri)).getParentFile());
        assertArrayEquals(Files.readAllBytes(SAMPLE.toPath()), Files.readAllBytes(new File(cache.getPath(uri)).toPath()));
        assertEquals(CacheState.DOWNLOADED, cache.getItem(uri).state);

        // A new process: the service starts with no maps and reads the file.
        cache.onDestroy();
        Host.reset();
        AudioCacheService next = cache("t1.dat");
        // isCached is waited for, as the saved map may load after setCurrentFile returns.
        assertTrue(Host.waitFor(() -> next.isCached(uri)));
    }

    @Test
    public void anHtmlAnswerEndsInErrorAndLeavesNoFile() throws Exception {
        serve(0);
        AudioCacheService cache = cache("t2.dat");
        String uri = url + "/7.html";
        // The download is requested directly, and the test expects ERROR for a page served as
        // HTML.
        cache.download(uri, false, false, null);
        assertTrue(Host.waitFor(() -> cache.getItem(uri).state == CacheState.ERROR));

        File file = new File(cache.getPath(uri));
        assertTrue(noPartsLeft(file));
    }

    @Test
    public void cancelStopsTheRunningDownloadOnlyForItsUriAndNoEarlierTimeAndTheQueueGoesOn() throws Exception {
        serve(0);
        // The first server serves the queued track; the second, whose url is kept, serves the
        // stream that gets cancelled.
        SampleServer other = server;
        String queued = url + "/remote.ogg";
        serve(0);
        AudioCacheService cache = cache("t3.dat");
        String uri = url + "/stream";
        // With nothing running, a cancel is no request of its own.
        app.startService(toDownloader(FileDownloader.ACTION_CANCEL, uri));
        assertTrue(Host.waitFor(() -> Host.running(FileDownloader.class) == null));
        // Idling the main looper delivers any broadcast still posted before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0L, count("FileDownloader.broadcast.ERROR"));
        cache.download(uri, false, false, null);
        assertTrue(Host.waitFor(() -> count("AudioCache.broadcast.DOWNLOADING") == 1));
        cache.download(queued, false, false, null);
        // Neither cancel may take effect: one names only the queued track, and the other carries
        // timestamp 1, earlier than the start of the running download.
        app.startService(toDownloader(FileDownloader.ACTION_CANCEL, url + "/remote.ogg"));
        app.startService(toDownloader(FileDownloader.ACTION_CANCEL, uri).putExtra(FileDownloader.EXTRA_TIMESTAMP, 1L));
        Host.waitFor(() -> true); // one pass: the two cancels are delivered
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0L, count("FileDownloader.broadcast.CANCELLED"));

        // A current timestamp is not earlier than the download, so this cancel takes effect.
        app.startService(toDownloader(FileDownloader.ACTION_CANCEL, uri).putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis()));
        assertTrue(Host.waitFor(() -> cache.getItem(uri).state == CacheState.CANCELLED));
        // The fetch itself ends at its next read once the server goes away.
        server.stop();
        // server now refers to the first server, so tearDown stops that one and does not stop the
        // already stopped one again.
        server = other;
        File file = new File(cache.getPath(uri));
        assertTrue(Host.waitFor(() -> noPartsLeft(file)));
        // The queued track still downloads from the first server after the cancel.
        assertTrue(Host.waitFor(() -> cache.isCached(queued)));
        assertEquals(1L, count("FileDownloader.broadcast.CANCELLED"));
    }

    @Test
    public void aDownloadCancelledAfterTheCacheFileChangedEndsAndCanBeAskedAgain() throws Exception {
        serve(0);
        AudioCacheService cache = cache("t3a.dat");
        String uri = url + "/stream";
        cache.download(uri, false, false, null);
        assertTrue(Host.waitFor(() -> count("AudioCache.broadcast.DOWNLOADING") == 1));
        // The current file changes mid-download, so the cancel names the old file through the
        // filename extra.
        cache.setCurrentFile("t3b.dat", false);
        app.startService(toDownloader(FileDownloader.ACTION_CANCEL, uri).putExtra(P + "extra.AUDIO_CACHE_FILENAME", "t3a.dat"));
        // The download notification going away shows that the cancelled download ended.
        assertTrue(Host.waitFor(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification) == null));

        cache.download(uri, false, false, null);
        // QUEUED here shows the track can be requested again.
        assertEquals(CacheState.QUEUED, cache.getItem(uri).state);
    }

    @Test
    public void deleteRemovesTheFileAndUncachesTheEntry() throws Exception {
        serve(0);
        AudioCacheService cache = cache("t4.dat");
        String uri = url + "/remote.ogg";
        cache.download(uri, false, false, null);
        assertTrue(Host.waitFor(() -> cache.isCached(uri)));
        File file = new File(cache.getPath(uri));
        app.startService(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri));
        assertTrue(Host.waitFor(() -> count("AudioCache.broadcast.DELETED") == 1));

        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        // The entry stays, back at READY, while isCached turns false.
        assertEquals(CacheState.READY, cache.getItem(uri).state);
    }

    @Test
    public void downloadWithOverwriteFetchesACachedTrackAgain() throws Exception {
        serve(0);
        AudioCacheService cache = cache("t4a.dat");
        String uri = url + "/remote.ogg";
        cache.download(uri, false, false, null);
        assertTrue(Host.waitFor(() -> cache.isCached(uri)));
        File file = new File(cache.getPath(uri));
        // The cached file is cut to one byte, so only a real second fetch restores the sample's
        // bytes.
        Files.write(file.toPath(), new byte[] {1});
        cache.download(uri, true, false, null);
        assertTrue(Host.waitFor(() -> count("AudioCache.broadcast.DOWNLOADED") == 2));

        assertArrayEquals(Files.readAllBytes(SAMPLE.toPath()), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aChangeMadeWhileTheCacheIsSavedIsSavedNextTime() throws Exception {
        serve(0);
        AudioCacheService cache = cache("t4b.dat");
        Host.settle();
        cache.saveCache("t4b.dat");
        // The pause places the status change at least 5 ms after saveCache was called.
        Thread.sleep(5);
        cache.currentMap.setStatus(url + "/remote.ogg", CacheState.READY);
        assertTrue(Host.waitFor(() -> count("AudioCache.broadcast.SAVED") == 1));
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.ONLY_IF_CHANGED", true));

        assertTrue(Host.waitFor(() -> count("AudioCache.broadcast.SAVED") == 2));
    }

    @Test
    public void aDownloadForAnEarlierCacheFileIsMarkedInThatFileThenAutoplays() throws Exception {
        serve(0);
        AudioCacheService cache = cache("t5a.dat");
        String uri = url + "/remote.ogg";
        Intent play = new Intent("play", null, app, AudioService.class);
        // Autoplay is requested with a PendingIntent to AudioService. Sending it is a startService
        // that Host delivers, so a running AudioService afterwards shows the intent was sent.
        cache.download(uri, false, true, PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE));
        // Switching files right after the request checks that the result goes to the file that was
        // current at request time.
        cache.setCurrentFile("t5b.dat", false);
        assertTrue(Host.waitFor(() -> count("AudioCache.broadcast.DOWNLOADED") == 1));

        // The mark is read from t5a.dat as saved, while the current t5b map stays without it.
        assertTrue(AudioCacheMap.load(app, "t5a.dat").isCached(uri));
        assertFalse(cache.isCached(uri));
        assertNotNull(Host.running(AudioService.class));
    }

    @Test
    public void anOldCacheFileIsMergedOnceAndDeleted() throws Exception {
        serve(0);
        // A map made apart from any service, with one flagged entry, is saved as old.dat for the
        // loader to merge.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFlag(url + "/remote.ogg", true);
        old.save(app, "old.dat");
        AudioCacheService cache = cache("t6.dat");
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "old.dat")
                .putExtra(P + "extra.MERGE_AND_DELETE", true));
        assertTrue(Host.waitFor(() -> cache.isCached(url + "/remote.ogg") && !app.getFileStreamPath("old.dat").exists()));

        assertTrue(AudioCacheService.isNotFound(app, "old.dat"));
    }

    @Test
    public void fileDownloaderKeepsAnExistingFileUnlessToldToOverwrite() throws Exception {
        serve(0);
        listen();
        File file = new File(app.getCacheDir(), "kept.ogg");
        Files.write(file.toPath(), new byte[] {1});
        app.startService(toDownloader(null, url + "/remote.ogg").putExtra(FileDownloader.EXTRA_TO_PATH, file.getPath())
                .putExtra(FileDownloader.EXTRA_OVERWRITE, false));
        assertTrue(Host.waitFor(() -> count("FileDownloader.broadcast.DOWNLOADED") == 1));
        assertEquals(1, file.length());

        // Without the OVERWRITE extra, the file is replaced.
        app.startService(toDownloader(null, url + "/remote.ogg").putExtra(FileDownloader.EXTRA_TO_PATH, file.getPath()));
        assertTrue(Host.waitFor(() -> count("FileDownloader.broadcast.DOWNLOADED") == 2));
        assertArrayEquals(Files.readAllBytes(SAMPLE.toPath()), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aFetchItsListenerStopsLeavesNoFile() throws Exception {
        serve(0);
        List<Long> told = new ArrayList<>();
        // FileFetcher.download runs on this thread, so told is complete when it returns.
        FileFetcher.download(url + "/remote.ogg", new File(app.getCacheDir(), "stopped.ogg"), "audio/*", null, new FileFetcher.FetchListener() {
            public int getUpdateThreshold() {
                return 1;
            }

            public void setTotalBytes(long bytes) {
                told.add(bytes);
            }

            // Returning true on the first report stops the fetch, as the two entries in told show.
            public boolean onProgress(long bytes) {
                told.add(bytes);
                return true;
            }
        });

        // The first entry is the total from setTotalBytes, equal to the sample's length; the
        // second is the single progress report.
        assertEquals(SAMPLE.length(), (long) told.get(0));
        assertEquals(2, told.size());
        // An empty cache folder shows that no file of the stopped fetch remains.
        assertEquals(0, app.getCacheDir().list().length);
    }

    private Audio294168 screen() {
        Audio294168 activity = Host.launch();
        // Waits for the playlist adapter and for the cache service to run on audio_cache.dat
        // before listening, so no earlier broadcast is recorded.
        assertTrue(Host.waitFor(() -> activity.playlistView.getAdapter() != null && Host.running(AudioCacheService.class) != null
                && "audio_cache.dat".equals(Host.running(AudioCacheService.class).currentFileName)));
        listen();
        return activity;
    }

    @Test
    public void group11DownloadsTheRemoteTrackThenPlaysItFromTheCache() throws Exception {
        serve(8765);
        ScreenTest.pick(screen(), 11, 1);
        assertTrue(Host.waitFor(() -> Host.running(AudioService.class).isPlaying()));

        AudioService audio = Host.running(AudioService.class);
        assertEquals(url + "/remote.ogg", audio.getCurrentItem().uri);
        // Not streaming and cached together show that the track was played from the downloaded
        // file.
        assertFalse(audio.isStreaming());
        assertTrue(Host.running(AudioCacheService.class).isCached(url + "/remote.ogg"));
    }

    @Test
    public void group12DownloadsTheRemoteTrackAndGroup19RemovesIt() throws Exception {
        serve(8765);
        Audio294168 activity = screen();
        AudioCacheService cache = Host.running(AudioCacheService.class);
        // Before the download, group 12 is offered; afterwards group 19 removes the track, and 11
        // and 12 are no longer offered.
        ScreenTest.assertOffered(activity, 1, 11, 12, 14);
        ScreenTest.pick(activity, 12, 1);
        assertTrue(Host.waitFor(() -> cache.isCached(url + "/remote.ogg")));
        File file = new File(cache.getPath(url + "/remote.ogg"));
        assertTrue(file.exists());

        ScreenTest.assertOffered(activity, 1, 14, 19);
        ScreenTest.pick(activity, 19, 1);
        assertTrue(Host.waitFor(() -> !file.exists() && !cache.isCached(url + "/remote.ogg")));
    }

    @Test
    public void group13CancelsTheTracksRunningDownload() throws Exception {
        serve(8765);
        Audio294168 activity = screen();
        AudioCacheService cache = Host.running(AudioCacheService.class);
        // The stream download is started directly, then cancelled through the screen.
        cache.download(url + "/stream", false, false, null);
        assertTrue(Host.waitFor(() -> count("AudioCache.broadcast.DOWNLOADING") >= 1));
        ScreenTest.assertOffered(activity, 2, 13, 14);
        ScreenTest.pick(activity, 13, 2);
        assertTrue(Host.waitFor(() -> cache.getItem(url + "/stream").state == CacheState.CANCELLED));
        server.stop();
        // server is set to null so tearDown does not stop it again.
        server = null;
        File file = new File(cache.getPath(url + "/stream"));
        assertTrue(Host.waitFor(() -> noPartsLeft(file)));
    }

    @Test
    public void aDownloadGoesOnWhenTheScreenIsLeft() throws Exception {
        serve(8765);
        ScreenTest.pick(screen(), 12, 1);
        // Pausing and stopping the activity leaves the services running in Host, so the download
        // goes on.
        Host.controller.pause().stop();
        assertTrue(Host.waitFor(() -> count("FileDownloader.broadcast.DOWNLOADED") == 1));
        Host.settle();

        // findCachedMap is read after settle, so the map holds the finished download.
        assertTrue(AudioCacheService.findCachedMap("audio_cache.dat").isCached(url + "/remote.ogg"));
    }

    @Test
    public void aCachedTrackWhoseFileIsGoneIsNotCachedOnceThePlaylistShows() throws Exception {
        // No server is needed: the entry is only flagged, with no file behind it.
        String uri = "http://localhost:8765/remote.ogg";
        Audio294168 activity = screen();
        AudioCacheService cache = Host.running(AudioCacheService.class);
        // setFlag with true marks the track as cached although no file exists.
        cache.setFlag(uri, true);
        // Clicking refresh triggers the check; afterwards the entry remains but is no longer
        // cached.
        shadowOf(activity).clickMenuItem(R.id.refresh);

        assertTrue(Host.waitFor(() -> cache.hasEntry(uri) && !cache.isCached(uri)));
    }

    @Test
    public void aDownloadThatDoesNotStartShowsNoNotification() throws Exception {
        serve(8765);
        Audio294168 activity = screen();
        AudioCacheService cache = Host.running(AudioCacheService.class);
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network the download does not start, and no notification may appear.
        shadowOf(network).setActiveNetworkInfo(null);
        ScreenTest.pick(activity, 12, 1);
        Host.settle();
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        shadowOf(network).setActiveNetworkInfo(online);
        ScreenTest.pick(activity, 12, 1);
        assertTrue(Host.waitFor(() -> cache.isCached(url + "/remote.ogg")
                && shadowOf(notifications).getNotification(R.id.audio_download_notification) == null));
        // Asked again for the cached track.
        cache.downloadFile(url + "/remote.ogg");
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }
}
