/*
 * Keeps a map of audio entries for the current cache file and drives downloads, saves and loads of
 * that map by starting the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater
 * services with intents and then reacting to their local broadcasts. Each outcome updates item
 * status in currentMap, the pendingDownloads set and the activeDownloads count, and is passed on
 * to the rest of the app as an AudioCache broadcast. Status changes stamp lastChangeTime. When
 * activeDownloads drops back to zero, a save starts, and it writes the map only if that stamp is
 * newer than the last completed save. Maps are kept per cache file name in a static registry, so
 * switching back to a file reuses its map instead of reloading it. onCreate must run before any
 * command, since it obtains broadcastManager and registers the four receivers.
 */
package com.dalmerix.songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.dalmerix.songs.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Used both as a started service, through the actions handled in onStartCommand, and as a bound
 * service whose binder is a LocalBinder built from this instance.
 */
public class AudioCacheService extends Service implements AudioCacheOperations {

    /**
     * Name of the private SharedPreferences file that holds one "notfound_" flag per cache file
     * name, written by markNotFound and read by isNotFound.
     */
    private static final String PREFERENCES_FILE = "AudioCacheService";

    /**
     * Cache file that currentMap belongs to; empty until setCurrentFile runs. SAVE_CACHE and
     * LOAD_CACHE fall back to it when no FILENAME extra is given, and every download is tagged
     * with it so the downloader receiver can tell whether a finished download still belongs to the
     * current map.
     */
    String currentFileName = "";

    /**
     * Created in the constructor so the accessors work before onCreate, and set to null in
     * onDestroy; every accessor checks for null and then returns a default.
     */
    AudioCacheMap currentMap;

    /**
     * Assigned in onCreate; every broadcast and every receiver registration goes through it, so
     * none of them may run earlier.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Downloads started by download() and not yet finished. Each DOWNLOADED, CANCELLED or ERROR
     * for a pending key lowers it. On reaching zero it is clamped to 0, unsaved changes are saved
     * and the foreground notification is removed.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Time of the latest status change or completed load or merge, compared with lastSaveTime by
     * hasUnsavedChanges.
     */
    private long lastChangeTime;
    /**
     * Set only when a save completes, and set to the time that save started; both times start at
     * 0, so nothing counts as unsaved before the first change.
     */
    private long lastSaveTime;
    /** When the running save started: a change after it is not in the saved file. */
    private long saveStartTime;
    /**
     * Cache file an AudioCacheSaver is running for, or empty. startSaver skips a second save of
     * the same file, and the saver receiver acts only on results whose FILENAME matches it.
     */
    private String savingFileName;
    /**
     * Cache file an AudioCacheLoader is running for, or empty; loadFile drops a repeated request
     * for it, and the loader receiver matches CANCELLED and error results against it.
     */
    private String loadingFileName;
    /**
     * When non-empty, the saver receiver loads this file as soon as the running save ends, whether
     * it was saved, cancelled or failed.
     */
    private String queuedFileName = "";
    /**
     * Obtained in onCreate and used to update the download notification in place on each PROGRESS
     * broadcast.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs with a download in flight. The set is null instead of empty, so every reader checks for
     * null and every removal sets it back to null once it empties.
     */
    private Set<String> pendingDownloads;

    /* Keep track of all the maps created by this service, so subsequent calls to setCurrentFile for
       files that were already loaded at least once can use an existing map instead of reloading
       from disk */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * When non-null, told of every status change after the STATUS_CHANGE broadcast has been sent.
     */
    private StatusListener externalListener;

    /**
     * Given to each map this service uses, so a deletion the map reports becomes a DELETED
     * broadcast, or an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {

            if (success) {
                broadcastDeleted(key, path);
            } else {
                final String errorMessage = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(key, errorMessage);
            }
        }
    };

    /**
     * Attached to each map that becomes current. Stamping lastChangeTime here is what lets
     * hasUnsavedChanges see status changes, so saveIfChanged writes the map after them.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheState status) {

            lastChangeTime = System.currentTimeMillis();

            Intent iStatus = new Intent();
            iStatus.setAction("com.dalmerix.songs.AudioCache.broadcast.STATUS_CHANGE");
            iStatus.addCategory(Intent.CATEGORY_DEFAULT);
            // Receivers get the constant's name as a string, not its ordinal.
            iStatus.putExtra("com.dalmerix.songs.extra.STATUS", status.name());
            iStatus.putExtra("com.dalmerix.songs.extra.FILE", key);

            broadcastManager.sendBroadcast(iStatus);

            if (externalListener != null) {

                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * The map is built here, before onCreate, so calls that arrive first already find a map; the
     * status listener is attached to it only in onCreate.
     */
    public AudioCacheService() {

        currentMap = new AudioCacheMap(mapListener);
    }

    /**
     * These setters delegate to currentMap and do nothing once onDestroy has cleared it.
     */
    public final void setProgress(String key, int progress) {

        if (currentMap != null) {
            currentMap.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheState status) {

        if (currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }

    public final void setFlag(String key, boolean value) {

        if (currentMap != null) {
            currentMap.setFlag(key, value);
        }
    }

    /**
     * Returns an empty string when there is no map; otherwise it returns whatever the map returns,
     * which removeCached still checks for null.
     */
    public final String getPath(String key) {

        if (currentMap != null) {
            return currentMap.getPath(key);
        }

        return "";
    }

    @Override
    public boolean hasEntry(String key) {

        return currentMap != null && currentMap.hasEntry(key);
    }

    @Override
    public CacheItem getItem(String key) {

        // With no map, an empty CacheItem is returned instead of null.
        return currentMap != null ? currentMap.getItem(key) : CacheItem.empty();
    }

    @Override
    public boolean isCached(String key) {

        return currentMap != null && currentMap.isCached(key);
    }

    /**
     * Returns true once the deletion of a cached key's file has been started or its entry reset.
     * Returns false for a null or empty key, no map, no network connection, or a key that is not
     * cached. The file is deleted asynchronously, so true does not mean it is gone yet; success or
     * failure arrives later as DELETED or ERROR.
     */
    @Override
    public boolean removeCached(String key) {

        if (currentMap != null && key != null && key.length() > 0) {

            // The connection is checked before the cache state, so while offline nothing is
            // removed and false is returned even for a cached key.
            if (!NetworkUtils.isConnected()) {
                return false;
            }

            if (currentMap.isCached(key)) {

                final String path = currentMap.getPath(key);

                // With a null or empty path nothing is changed, yet true is still returned below.
                if (path != null && path.length() > 0) {

                    File file = new File(path);

                    if (file.exists()) {

                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleteComplete(boolean success) {

                                // Only after the delete succeeds are the cached flag cleared and
                                // the status set to READY; that status change also reaches
                                // statusListener and marks the map unsaved.
                                if (success) {

                                    currentMap.setFlag(key, false);
                                    currentMap.setStatus(key, CacheState.READY);

                                    broadcastDeleted(key, path);
                                } else {

                                    final String errorMessage = getString(R.string.unable_to_delete_file, path);
                                    broadcastErrorMessage(key, errorMessage);
                                }
                            }
                        });

                        task.execute(path);
                    } else {

                        // A file already missing from disk counts as deleted: the entry is reset
                        // at once, no DELETED broadcast is sent, and only the listener's
                        // STATUS_CHANGE goes out.
                        currentMap.setFlag(key, false);
                        currentMap.setStatus(key, CacheState.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Plain download: an existing cached file is kept, nothing is played and no PendingIntent is
     * passed.
     */
    public final boolean downloadFile(final String uriString) {

        return download(uriString, false, false, null);
    }

    /**
     * Returns true if the URI is already pending, its file is already cached, or a FileDownloader
     * has been started. Returns false for a null or empty URI, no map, or no network. Each started
     * download raises activeDownloads and puts the service in the foreground; the matching
     * decrement happens in the receivers.
     */
    @Override
    public final boolean download(final String uriString, boolean overwriteExisting, boolean autoplay,
                            PendingIntent autoplayIntent) {

        // Checked first, so a repeated request for the same URI neither starts a second downloader
        // nor counts twice in activeDownloads.
        if (isPending(uriString)) {

            // already working on it
            return true;
        }

        if (currentMap != null && uriString != null && uriString.length() > 0) {

            // With overwriteExisting the cache check is skipped, and the file is downloaded again
            // even if it is present.
            if (!overwriteExisting && currentMap.isCached(uriString)) {

                String localPath = currentMap.getPath(uriString);
                File file = new File(localPath);

                // A key flagged as cached whose file has vanished falls through and is downloaded
                // again.
                if (file.exists()) {

                    //File found, we don't need to do anything
                    currentMap.setStatus(uriString, CacheItem.CacheState.READY);

                    Intent iInCache = new Intent();
                    iInCache.setAction("com.dalmerix.songs.AudioCache.broadcast.ALREADY_IN_CACHE");
                    iInCache.addCategory(Intent.CATEGORY_DEFAULT);
                    iInCache.putExtra("com.dalmerix.songs.extra.FROM_URI", uriString);
                    iInCache.putExtra("com.dalmerix.songs.extra.TO_PATH", localPath);

                    broadcastManager.sendBroadcast(iInCache);

                    return true;
                }
            }

            if (NetworkUtils.isConnected()) {

                // Setting QUEUED goes through statusListener, which sends STATUS_CHANGE and marks
                // the map unsaved.
                currentMap.setStatus(uriString, CacheState.QUEUED);

                // Create the cache folder if it doesn't exist
                new File(currentMap.getDirectory()).mkdirs();

                // Make sure the temporary file path is set for this item in the AudioCacheMap
                String tempPath = currentMap.createTempPath(uriString);
                // The temporary path is recorded only in the map; the downloader is given the
                // final path from getPath as TO_PATH.
                currentMap.setTempPath(uriString, tempPath);

                Intent iDownload = new Intent(AudioCacheService.this, FileDownloader.class);
                iDownload.putExtra("com.dalmerix.songs.extra.FROM_URI", uriString);
                iDownload.putExtra("com.dalmerix.songs.extra.TO_PATH", currentMap.getPath(uriString));
                iDownload.putExtra("com.dalmerix.songs.extra.ACCEPT_HEADER", "audio/*");
                iDownload.putExtra("com.dalmerix.songs.extra.AUTOPLAY", autoplay);
                // Tags the request with the cache file that is current now. When the download
                // finishes, the receiver compares this tag with currentFileName and, if the
                // current file has changed meanwhile, hands the result to AudioCacheUpdater.
                iDownload.putExtra("com.dalmerix.songs.extra.AUDIO_CACHE_FILENAME", currentFileName);
                iDownload.putExtra("com.dalmerix.songs.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    iDownload.putExtra("com.dalmerix.songs.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                iDownload.putExtra("com.dalmerix.songs.extra.OVERWRITE", overwriteExisting);

                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                iDownload.putStringArrayListExtra("com.dalmerix.songs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Only a download that really starts is counted and shown.
                // The builder is shared, so the content text is cleared to drop the file name left by the
                // last PROGRESS update.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                ++activeDownloads;

                // Every call reuses the same notification id, so all concurrent downloads share
                // one foreground notification.
                startForeground(R.id.audio_download_notification, notification);

                startService(iDownload);

                // Recorded after the downloader starts; from here isPending returns true for this
                // URI until a receiver removes it.
                addPendingDownload(uriString);
                return true;
            }
        }

        return false;
    }

    /**
     * Runs once per service instance, before any onStartCommand or onBind. Obtains
     * broadcastManager, gives NetworkUtils the application context, creates the channel the
     * download notification posts to, and registers one receiver for each helper service.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.appContext = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; below that, NotificationCompat ignores the
        // channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The id "audio_cache" must match the one given to NotificationCompat.Builder in
            // getNotificationBuilder.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // Low importance with no lock-screen content, badge, lights or vibration, so download
            // progress stays quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // AudioCacheMap.EMPTY is treated like null and replaced with a fresh map, so the listener
        // below is never attached to it.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {

            currentMap = new AudioCacheMap(mapListener);
        }

        // From here on, every status change in this map stamps lastChangeTime and is broadcast.
        currentMap.statusListener = statusListener;

        if (downloaderReceiver == null) {

            // Covers all five FileDownloader outcomes that FileDownloaderReceiver handles.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dalmerix.songs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dalmerix.songs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dalmerix.songs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dalmerix.songs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dalmerix.songs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {

                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dalmerix.songs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dalmerix.songs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dalmerix.songs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {

                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in progress, so the first startSaver call is not skipped.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dalmerix.songs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dalmerix.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dalmerix.songs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dalmerix.songs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {

                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, no load is in progress yet.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dalmerix.songs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dalmerix.songs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dalmerix.songs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {

                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        // A new LocalBinder is built from this instance for each bind.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // If we return true, onRebind is called, otherwise onBind will be
        // called in our service the next time it's bound...
        //
        // onBind will only be called if there were no previous bindings, i.e. the service was
        // started but no one has yet bound to it.
        return true;
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first, so any helper result arriving later is no longer
        // handled. savingFileName is cleared before saveIfChanged, so that final save starts even
        // if a save of the same file was already running, and its outcome is not received here.
        if (downloaderReceiver != null) {

            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {

            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {

            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {

            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (currentMap != null) {

            // The map stays in the static registry after this instance is gone, so its listeners
            // are detached to stop it calling back into a destroyed service; a later
            // setCurrentFile attaches the new instance's listeners.
            currentMap.statusListener = null;
            currentMap.mapListener = null;
        }

        // From here on the accessors return their defaults and the setters do nothing.
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START and SET_ITEM do nothing here, SAVE_CACHE saves, LOAD_CACHE loads, DOWNLOAD
        // downloads and DELETE removes a cached file; any other action is ignored. The intent and
        // its action must be non-null, since equals is called on the action.
        String action = intent.getAction();

        // START and SET_ITEM need no work here
        if (!action.equals("com.dalmerix.songs.AudioCache.action.START")) {

            if (action.equals("com.dalmerix.songs.AudioCache.action.SAVE_CACHE")) {

                String filename = intent.getStringExtra("com.dalmerix.songs.extra.FILENAME");

                // Example: SAVE_CACHE with no FILENAME while currentFileName is "songs" saves to
                // "songs"; with both empty, startSaver ignores the request.
                if ((filename == null || filename.length() == 0) && currentFileName != null
                        && currentFileName.length() > 0) {

                    filename = currentFileName;
                }

                // With ONLY_IF_CHANGED false the save is unconditional. The change times are kept
                // for the service as a whole, not per file, so a change to the current map counts
                // even when FILENAME names a different file.
                if (!intent.getBooleanExtra("com.dalmerix.songs.extra.ONLY_IF_CHANGED", false)
                        || hasUnsavedChanges()) {

                    saveCache(filename);
                }
            } else if (action.equals("com.dalmerix.songs.AudioCache.action.LOAD_CACHE")) {

                String filename = intent.getStringExtra("com.dalmerix.songs.extra.FILENAME");

                // Same fallback as SAVE_CACHE; an empty result is ignored by loadFile.
                loadFile((filename == null || filename.length() == 0) && currentFileName != null
                        && currentFileName.length() > 0 ? currentFileName : filename);
            } else if (!action.equals("com.dalmerix.songs.AudioCache.action.SET_ITEM")) {

                if (action.equals("com.dalmerix.songs.AudioCache.action.DOWNLOAD")) {

                    download(intent.getStringExtra("com.dalmerix.songs.extra.FROM_URI"),
                            intent.getBooleanExtra("com.dalmerix.songs.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.dalmerix.songs.extra.AUTOPLAY", false),
                            intent.getParcelableExtra("com.dalmerix.songs.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.dalmerix.songs.AudioCache.action.DELETE")) {

                    removeCached(intent.getStringExtra("com.dalmerix.songs.extra.FROM_URI"));
                }
            }
        }

        // START_NOT_STICKY: after being killed, the system does not recreate the service unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    /**
     * Writes currentMap under currentFileName, but only if something changed since the last
     * completed save; it is called when activeDownloads reaches zero and from onDestroy.
     */
    private void saveIfChanged() {

        if (hasUnsavedChanges()) {

            startSaver(currentFileName, currentMap);
        }
    }

    /**
     * Saves unconditionally. currentMap is saved, and registered, under whatever name is given,
     * even one other than currentFileName.
     */
    final void saveCache(String filename) {

        startSaver(filename, currentMap);
    }

    /**
     * Does nothing for a null or empty name, a null map, or a save of this same file that is
     * already running. Only the file name travels in the intent, so the map is first put into the
     * static registry under that name. Starting a save of another file replaces savingFileName, so
     * the saver receiver no longer matches the earlier save's outcome and ignores it.
     */
    private void startSaver(String filename, AudioCacheMap map) {

        if (filename != null && filename.length() > 0 && map != null) {

            if (!filename.equals(savingFileName)) {

                Intent iSave = new Intent(AudioCacheService.this, AudioCacheSaver.class);

                AudioCacheService.registerMap(filename, map);
                iSave.putExtra("com.dalmerix.songs.extra.FILENAME", filename);
                savingFileName = filename;
                // Taken before the saver starts, so changes made while it runs are later than this
                // stamp and still count as unsaved after SAVED.
                saveStartTime = System.currentTimeMillis();

                // ContextCompat uses startForegroundService from API 26 and plain startService
                // below.
                ContextCompat.startForegroundService(AudioCacheService.this, iSave);
            }
        }
    }

    /**
     * Created on first use; as a set, it holds each URI once however often it is added.
     */
    private void addPendingDownload(String uriString) {

        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(uriString);
    }

    /**
     * False for a null URI and whenever no download is pending.
     */
    final boolean isPending(String uriString) {

        return pendingDownloads != null && uriString != null && pendingDownloads.contains(uriString);
    }

    /**
     * Example: a change at 1000 ms after a save at 900 ms gives true; once a save started at 1200
     * ms is SAVED this gives false until the next change.
     */
    private boolean hasUnsavedChanges() {

        // The comparison is strict, so a change stamped in the same millisecond as the save start
        // counts as saved.
        return lastChangeTime > lastSaveTime;
    }

    /* Start AudioCacheLoader for the given cache file, unless that file is already being loaded. */
    final void loadFile(String filename) {

        // Ignores a null or empty name and the file already loading. A request for another file
        // replaces loadingFileName, so the earlier load's CANCELLED, FILE_NOT_FOUND and ERROR no
        // longer match; its LOADED is still applied if it names the current file.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {

            Intent iLoad = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            iLoad.putExtra("com.dalmerix.songs.extra.FILENAME", filename);

            loadingFileName = filename;
            startService(iLoad);

            // A file loaded directly no longer waits in queuedFileName.
            if (filename.equals(queuedFileName)) {

                queuedFileName = "";
            }
        }
    }

    /**
     * True only if markNotFound stored the flag for this name; false for an empty name. filename
     * must not be null, as its length is read before any check.
     */
    static boolean isNotFound(Context context, String filename) {

        if (filename.length() > 0) {

            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE,
                    Context.MODE_PRIVATE);

            if (preferences != null) {

                return preferences.getBoolean("notfound_" + filename, false);
            }
        }

        return false;
    }

    /**
     * The flag is written asynchronously with apply; a null or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename) {

        if (filename != null && filename.length() > 0) {

            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE,
                    Context.MODE_PRIVATE);
            if (preferences != null) {

                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {

                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Built once and reused by download() and the PROGRESS handler, so settings such as content
     * text and progress carry over between notifications until overwritten. setOnlyAlertOnce keeps
     * repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    // Broadcast methods
    final void broadcastDownloaded(String key, String path) {

        // Shared by the downloader and updater receivers, so listeners get the same DOWNLOADED
        // broadcast, with FROM_URI and TO_PATH, whichever service finished the file.
        Intent bCast = new Intent();
        bCast.setAction("com.dalmerix.songs.AudioCache.broadcast.DOWNLOADED");
        bCast.addCategory(Intent.CATEGORY_DEFAULT);
        bCast.putExtra("com.dalmerix.songs.extra.FROM_URI", key);
        bCast.putExtra("com.dalmerix.songs.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(bCast);
    }

    final void broadcastDeleted(String key, String path) {

        // Sent both by mapListener and by removeCached's delete callback.
        Intent bCast = new Intent();
        bCast.setAction("com.dalmerix.songs.AudioCache.broadcast.DELETED");
        bCast.addCategory(Intent.CATEGORY_DEFAULT);
        bCast.putExtra("com.dalmerix.songs.extra.FROM_URI", key);
        bCast.putExtra("com.dalmerix.songs.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(bCast);
    }
    final void broadcastLoaded(String filename) {

        // Carries the name of the cache file just loaded or, after a merge, the name of the file
        // merged in.
        Intent bCast = new Intent();
        bCast.setAction("com.dalmerix.songs.AudioCache.broadcast.LOADED");
        bCast.addCategory(Intent.CATEGORY_DEFAULT);
        bCast.putExtra("com.dalmerix.songs.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(bCast);
    }

    final void broadcastCancelled(String filename) {

        // Used for cancelled saves and loads; a cancelled download is reported only through
        // STATUS_CHANGE.
        Intent bCast = new Intent();
        bCast.setAction("com.dalmerix.songs.AudioCache.broadcast.CANCELLED");
        bCast.addCategory(Intent.CATEGORY_DEFAULT);
        bCast.putExtra("com.dalmerix.songs.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(bCast);
    }

    final void broadcastErrorMessage(String filename, String message) {

        // Despite the parameter name, the callers in this class pass an item key as FILE.
        Intent iError = new Intent();
        iError.setAction("com.dalmerix.songs.AudioCache.broadcast.ERROR");
        iError.addCategory(Intent.CATEGORY_DEFAULT);
        iError.putExtra("com.dalmerix.songs.extra.ERROR_MESSAGE", message);
        iError.putExtra("com.dalmerix.songs.extra.FILE", filename);

        broadcastManager.sendBroadcast(iError);
    }

    final void broadcastError() {

        // FILE is empty and ERROR_MESSAGE is absent. It is used for failed saves and loads and for
        // download errors that arrive without a message.
        Intent iError = new Intent();
        iError.setAction("com.dalmerix.songs.AudioCache.broadcast.ERROR");
        iError.addCategory(Intent.CATEGORY_DEFAULT);

        iError.putExtra("com.dalmerix.songs.extra.FILE", "");
        broadcastManager.sendBroadcast(iError);
    }

    /** Broadcast receiver for FileDownloader broadcasts. */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {

        }

        /**
         * Handles FileDownloader outcomes. A result counts for this service when its
         * AUDIO_CACHE_FILENAME is the current file or currentMap already has the URI; a DOWNLOADED
         * result for another file is also passed on to AudioCacheUpdater. DOWNLOADED, CANCELLED
         * and ERROR for a pending or current-file download each lower activeDownloads once.
         */
        @Override
        public void onReceive(Context context, Intent receivedIntent) {

            String action = receivedIntent.getAction();

            String filename = receivedIntent.getStringExtra("com.dalmerix.songs.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing or when the current file changed after the download
            // started.
            boolean isCurrentFile = filename != null && filename.equals(currentFileName);

            // DOWNLOADING is handled in its own if, ahead of the else-if chain for the other four
            // actions.
            if ("com.dalmerix.songs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                final String url = receivedIntent.getStringExtra("com.dalmerix.songs.extra.FROM_URI");

                if (url != null && url.length() > 0 && (isCurrentFile || currentMap.hasEntry(url))) {

                    final String localPath = receivedIntent.getStringExtra("com.dalmerix.songs.extra.TO_PATH");

                    currentMap.setStatus(url, CacheState.DOWNLOADING);

                    // Adding the URI here does not raise activeDownloads; for a download not
                    // started through download(), the clamp to 0 after the later decrement keeps
                    // the count from going negative.
                    addPendingDownload(url);

                    Intent iDownloading = new Intent();
                    iDownloading.setAction("com.dalmerix.songs.AudioCache.broadcast.DOWNLOADING");
                    iDownloading.addCategory(Intent.CATEGORY_DEFAULT);
                    iDownloading.putExtra("com.dalmerix.songs.extra.FROM_URI", url);
                    iDownloading.putExtra("com.dalmerix.songs.extra.TO_PATH", localPath);

                    broadcastManager.sendBroadcast(iDownloading);
                }
            }

            if ("com.dalmerix.songs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                final String uriString = receivedIntent.getStringExtra("com.dalmerix.songs.extra.FROM_URI");

                if (uriString != null && uriString.length() > 0) {

                    if (isCurrentFile || currentMap.hasEntry(uriString)) {

                        final String destination = receivedIntent.getStringExtra("com.dalmerix.songs.extra.TO_PATH");

                        // The flag is set before the status, so it is already set by the time the
                        // DOWNLOADED status change is broadcast.
                        currentMap.setFlag(uriString, true);
                        currentMap.setStatus(uriString, CacheState.DOWNLOADED);

                        // Autoplay fires only when the intent also carried AUTOPLAY true; a
                        // cancelled PendingIntent is ignored.
                        if (receivedIntent.getBooleanExtra("com.dalmerix.songs.extra.AUTOPLAY", false)) {

                            PendingIntent autoplayIntent = receivedIntent.getParcelableExtra("com.dalmerix.songs.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {

                                try {

                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The autoplay target is gone; nothing to do
                                }
                            }
                        }

                        // Worked out before the URI is removed, since isPending would be false
                        // afterwards.
                        final boolean wasPending = isCurrentFile || isPending(uriString);

                        if (pendingDownloads != null) {

                            pendingDownloads.remove(uriString);

                            if (pendingDownloads.isEmpty()) {

                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(uriString, destination);

                        if (wasPending) {

                            // We're done with one of our active downloads
                            activeDownloads--;

                            // Example: two started downloads leave activeDownloads at 2. The first
                            // DOWNLOADED brings it to 1 and the notification stays; the second
                            // brings it to 0, which saves the map if it changed and removes the
                            // notification.
                            if (activeDownloads <= 0) {

                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // When the current map also has this URI, both branches run; the updater's
                    // later SAVED then finds the URI no longer pending and only sends DOWNLOADED
                    // again, without touching the count. With a missing filename, URI or
                    // destination, nothing is handed on.
                    if (!isCurrentFile) {

                        final String destination = receivedIntent.getStringExtra("com.dalmerix.songs.extra.TO_PATH");

                        // We want AudioCacheUpdater to handle this
                        if (filename != null && !filename.isEmpty()
                                && uriString != null && !uriString.isEmpty()
                                && destination != null && !destination.isEmpty()) {

                            Intent iUpdate = new Intent("com.dalmerix.songs.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);

                            if (receivedIntent != null) {

                                // Copying all extras carries AUTOPLAY and AUTOPLAY_INTENT along;
                                // the updater receiver reads extras with those same names from
                                // SAVED.
                                iUpdate.putExtras(receivedIntent.getExtras());
                            }

                            iUpdate.putExtra("com.dalmerix.songs.extra.AUDIO_CACHE_FILENAME", filename);
                            iUpdate.putExtra("com.dalmerix.songs.extra.KEY", uriString);
                            iUpdate.putExtra("com.dalmerix.songs.extra.PATH", destination);

                            // Same API-level choice as in startSaver.
                            ContextCompat.startForegroundService(AudioCacheService.this, iUpdate);
                        }
                    }
                }
            } else if ("com.dalmerix.songs.FileDownloader.broadcast.PROGRESS".equals(action)) {

                final String uriString = receivedIntent.getStringExtra("com.dalmerix.songs.extra.FROM_URI");

                if (uriString != null && uriString.length() > 0) {

                    if (isCurrentFile || currentMap.hasEntry(uriString)) {

                        // Missing byte counts default to 0.
                        final long bytesSoFar = receivedIntent.getLongExtra("com.dalmerix.songs.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = receivedIntent.getLongExtra("com.dalmerix.songs.extra.TOTAL_BYTES", 0);
                        final String path = receivedIntent.getStringExtra("com.dalmerix.songs.extra.TO_PATH");

                        // Trims the path to its last segment for the notification text. Example:
                        // "dir/song.mp3" has '/' at index 3, giving "song.mp3"; "dir\song.mp3" has
                        // no '/', so the backslash at index 3 is used; a path with neither
                        // separator is shown whole.
                        String filePart = "";

                        if (path != null) {

                            filePart = path;

                            // Accept both '/' and '\' as separators
                            int index = path.lastIndexOf('/');

                            if (index < 0) {

                                index = path.lastIndexOf('\\');
                            }

                            if (index >= 0) {

                                filePart = filePart.substring(index + 1);
                            }
                        }

                        // With a total of 0, setProgress(0, 0, false) shows no progress bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filePart)
                                .setProgress((int)totalBytes, (int)bytesSoFar, false)
                                .build();

                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.dalmerix.songs.FileDownloader.broadcast.CANCELLED".equals(action)) {

                final String uriString = receivedIntent.getStringExtra("com.dalmerix.songs.extra.FROM_URI");

                if (uriString != null && uriString.length() > 0) {

                    // A pending download for an earlier cache file, which currentMap does not hold,
                    // is counted down too.
                    if (isCurrentFile || currentMap.hasEntry(uriString) || isPending(uriString)) {

                        // The CANCELLED status also goes through statusListener, so the map counts
                        // as changed.
                        currentMap.setStatus(uriString, CacheState.CANCELLED);

                        // The count changes only for the current file's downloads or pending URIs;
                        // a URI that is merely present in currentMap does not lower it.
                        if (isCurrentFile || isPending(uriString)) {

                            if (pendingDownloads != null) {

                                pendingDownloads.remove(uriString);

                                if (pendingDownloads.isEmpty()) {

                                    pendingDownloads = null;
                                }
                            }

                            // We're done with one of our active downloads
                            activeDownloads--;

                            if (activeDownloads <= 0) {

                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.dalmerix.songs.FileDownloader.broadcast.ERROR".equals(action)) {

                final String uriString = receivedIntent.getStringExtra("com.dalmerix.songs.extra.FROM_URI");

                if (uriString != null && uriString.length() > 0) {

                    if (isCurrentFile || currentMap.hasEntry(uriString) || isPending(uriString)) {

                        currentMap.setStatus(uriString, CacheState.ERROR);

                        // A non-empty message is forwarded with the URI as FILE; otherwise the
                        // generic error, with no file or message, is sent.
                        String errorMessage = receivedIntent.getStringExtra("com.dalmerix.songs.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0) {

                            Intent iError = new Intent();
                            iError.setAction("com.dalmerix.songs.AudioCache.broadcast.ERROR");
                            iError.addCategory(Intent.CATEGORY_DEFAULT);
                            iError.putExtra("com.dalmerix.songs.extra.ERROR_MESSAGE", errorMessage);
                            iError.putExtra("com.dalmerix.songs.extra.FILE", uriString);

                            broadcastManager.sendBroadcast(iError);
                        } else {

                            broadcastError();
                        }

                        // Same count-down as for CANCELLED.
                        if (isCurrentFile || isPending(uriString)) {

                            if (pendingDownloads != null) {

                                pendingDownloads.remove(uriString);

                                if (pendingDownloads.isEmpty()) {

                                    pendingDownloads = null;
                                }
                            }

                            // We're done with one of our active downloads
                            activeDownloads--;

                            if (activeDownloads <= 0) {

                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver outcomes, but only for the save named in savingFileName. Whatever
     * the outcome, savingFileName is cleared and any queued file is loaded, so a load waiting on
     * the save starts afterwards.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent receivedIntent) {

            String action = receivedIntent.getAction();

            if ("com.dalmerix.songs.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = receivedIntent.getStringExtra("com.dalmerix.songs.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName)) {

                    // Set only on success, so after a cancel or an error hasUnsavedChanges stays
                    // true and a later save is retried. A change made while it ran stays unsaved.
                    lastSaveTime = saveStartTime;

                    Intent iSaved = new Intent();
                    iSaved.setAction("com.dalmerix.songs.AudioCache.broadcast.SAVED");
                    iSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    iSaved.putExtra("com.dalmerix.songs.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(iSaved);

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {

                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.dalmerix.songs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = receivedIntent.getStringExtra("com.dalmerix.songs.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName)) {

                    broadcastCancelled(filename);

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {

                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.dalmerix.songs.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = receivedIntent.getStringExtra("com.dalmerix.songs.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName)) {

                    broadcastError();

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {

                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Makes filename the current cache file. With no registered map, a fresh empty map is
     * registered and a load is started; when that load's LOADED arrives for this name, this method
     * runs again with mergeWithExisting true. With a registered map, that map gets this service's
     * listeners and, when merging, the items of the map that was current until now.
     */
    final void setCurrentFile(final String filename, boolean mergeWithExisting) {

        AudioCacheMap map = findCachedMap(filename);

        if (map == null) {

            currentMap = new AudioCacheMap(mapListener);
            currentMap.statusListener = statusListener;
            // Registered before loading, so a second call for the same name finds this map instead
            // of starting another load.
            registerMap(filename, currentMap);

            loadFile(filename);
        } else {

            map.mapListener = mapListener;
            map.statusListener = statusListener;

            if (mergeWithExisting && currentMap != null && map != currentMap) {

                // Skipped when both are the same object, so a map never transfers from itself. On
                // the LOADED rerun, this merges the interim map's items only if the registry by
                // then holds a different map under this name.
                map.transferItemsFrom(currentMap);
            }

            currentMap = map;
        }

        // From now on downloads are tagged with this name, and downloads still running for the
        // previous file are treated as belonging to another file.
        currentFileName = filename;
    }

    /**
     * Handles AudioCacheLoader outcomes. A plain load of the current file installs the loaded map;
     * a MERGE_AND_DELETE load folds another file's map into the current one and deletes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent receivedIntent) {

            String action = receivedIntent.getAction();

            if ("com.dalmerix.songs.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = receivedIntent.getStringExtra("com.dalmerix.songs.extra.FILENAME");

                // A LOADED without a file name is dropped, leaving loadingFileName as it was.
                if (filename == null || filename.length() < 1) {
                    return;
                }

                if (receivedIntent.getBooleanExtra("com.dalmerix.songs.extra.MERGE_AND_DELETE", false)) {

                    boolean didMerge = false;

                    // Example: current file "A", and a LOADED for "B" with MERGE_AND_DELETE and a
                    // map registered for "B". A's items are transferred into B's map, which
                    // becomes currentMap and is registered under "A"; B's file is deleted, "B" is
                    // marked not found and its registry entry removed. If no map is registered for
                    // "B", nothing happens and no LOADED is sent.
                    if (filename.length() > 0 && !filename.equals(currentFileName)) {

                        AudioCacheMap newMap = findCachedMap(filename);

                        if (newMap != null) {

                            if (newMap != null) {

                                newMap.mapListener = mapListener;
                                newMap.statusListener = statusListener;

                                if (newMap != currentMap && currentMap != null) {

                                    newMap.transferItemsFrom(currentMap);
                                }

                                currentMap = newMap;
                                registerMap(currentFileName, currentMap);
                            }

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory.
                            File file = AudioCacheService.this.getFileStreamPath(filename);
                            final String filePath = file.getAbsolutePath();

                            if (file.exists()) {

                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onDeleteComplete(boolean success) {

                                        // The result of deleting the merged file is ignored
                                    }
                                });

                                task.execute(filePath);
                            }

                            didMerge = true;

                            // Afterwards, isNotFound returns true for this name.
                            AudioCacheService.markNotFound(AudioCacheService.this, filename);

                            if (filename.length() > 0 && AudioCacheService.cacheMaps != null) {

                                AudioCacheService.cacheMaps.remove(filename);
                            }
                        }
                    }

                    if (didMerge) {

                        // This may have added new keys, need to save out the updated file
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                    }

                } else if (filename.equals(currentFileName)) {

                    // setCurrentFile looks the name up again in the registry; if it finds a map
                    // other than currentMap, the items gathered meanwhile are transferred into it.
                    setCurrentFile(filename, true);

                    if (filename.equals(queuedFileName)) {

                        queuedFileName = "";
                    }

                    // This may have added new keys, need to save out the updated file
                    lastChangeTime = System.currentTimeMillis();

                    broadcastLoaded(filename);

                    loadingFileName = "";
                } else if (filename.equals(loadingFileName)) {

                    // The current file changed while this one was loading.
                    loadingFileName = "";
                }
            } else if ("com.dalmerix.songs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                // Cancelled loads are reported only for the file still being loaded.
                String filename = receivedIntent.getStringExtra("com.dalmerix.songs.extra.FILENAME");

                if (filename != null && filename.equals(loadingFileName)) {

                    broadcastCancelled(filename);

                    loadingFileName = "";
                }
            } else if ("com.dalmerix.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = receivedIntent.getStringExtra("com.dalmerix.songs.extra.FILENAME");

                // For a merge, a missing file is only remembered as not found and nothing is
                // broadcast; for a plain load of the file in progress, a generic ERROR is sent.
                if (receivedIntent.getBooleanExtra("com.dalmerix.songs.extra.MERGE_AND_DELETE", false)) {

                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {

                    broadcastError();

                    loadingFileName = "";
                }
            } else if ("com.dalmerix.songs.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = receivedIntent.getStringExtra("com.dalmerix.songs.extra.FILENAME");

                // Errors while loading a file for merging are dropped without a broadcast.
                if (!receivedIntent.getBooleanExtra("com.dalmerix.songs.extra.MERGE_AND_DELETE", false)) {

                    if (filename != null && filename.equals(loadingFileName)) {

                        broadcastError();

                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater outcomes for downloads that finished after their cache file
     * stopped being current. These keys belong to another file, so currentMap's statuses are not
     * touched; only the pending set, activeDownloads and the DOWNLOADED broadcast are.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent receivedIntent) {

            String action = receivedIntent.getAction();

            if ("com.dalmerix.songs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = receivedIntent.getStringExtra("com.dalmerix.songs.extra.KEY");

                if (key == null || key.length() < 1) {
                    return;
                }

                String path = receivedIntent.getStringExtra("com.dalmerix.songs.extra.PATH");

                // For a download of a non-current file whose URI is not in currentMap, autoplay
                // happens here and not in the downloader receiver.
                if (receivedIntent.getBooleanExtra("com.dalmerix.songs.extra.AUTOPLAY", false)) {

                    PendingIntent autoplayIntent = receivedIntent.getParcelableExtra("com.dalmerix.songs.extra.AUTOPLAY_INTENT");

                    if (autoplayIntent != null) {

                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // The autoplay target is gone; nothing to do
                        }
                    }
                }

                // A pending key counts down activeDownloads just as in FileDownloaderReceiver; a
                // key that is no longer pending, for instance because the downloader receiver
                // already handled it, only gets the broadcast.
                if (isPending(key)) {

                    if (pendingDownloads != null) {

                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty()) {

                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(key, path);

                    // We're done with one of our active downloads
                    activeDownloads--;

                    if (activeDownloads <= 0) {

                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                } else {

                    broadcastDownloaded(key, path);
                }
            } else if ("com.dalmerix.songs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = receivedIntent.getStringExtra("com.dalmerix.songs.extra.KEY");

                // A cancelled or failed update sends no broadcast of its own; it only releases the
                // pending download.
                if (key != null && key.length() > 0) {

                    if (isPending(key)) {

                        if (pendingDownloads != null) {

                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {

                                pendingDownloads = null;
                            }
                        }

                        // We're done with one of our active downloads
                        activeDownloads--;

                        if (activeDownloads <= 0) {

                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dalmerix.songs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key = receivedIntent.getStringExtra("com.dalmerix.songs.extra.KEY");

                if (key != null && key.length() > 0) {

                    if (isPending(key)) {

                        if (pendingDownloads != null) {

                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {

                                pendingDownloads = null;
                            }
                        }

                        // We're done with one of our active downloads
                        activeDownloads--;

                        if (activeDownloads <= 0) {

                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /*
      Save a reference to a map in the static cacheMaps map, using mapFilename as the key.
      A null map removes the entry for mapFilename.
     */
    public static void registerMap(String mapFilename, AudioCacheMap map) {

        // Null or empty names are ignored. ConcurrentHashMap accepts no null keys or values, which
        // these checks and the separate remove path avoid.
        if (mapFilename != null && mapFilename.length() > 0) {

            if (cacheMaps == null) {

                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {

                if (map != null) {

                    cacheMaps.put(mapFilename, map);
                    return;
                }

                cacheMaps.remove(mapFilename);
            }
        }
    }

    /*
       Look for an existing map for this filename in the static cacheMaps map.
     */
    public static AudioCacheMap findCachedMap(String filename) {

        // The registry is static, so registered maps outlive any one service instance in the
        // process. Returns null for a null or empty name, a registry not yet created, or an
        // unknown name; setCurrentFile takes null to mean the file still has to be loaded.
        if (filename != null && filename.length() > 0) {

            if (cacheMaps != null) {

                return cacheMaps.get(filename);
            }
        }

        return null;
    }
}
