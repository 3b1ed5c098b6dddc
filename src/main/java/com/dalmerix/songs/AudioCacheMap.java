/*
 * Keeps per-URI download state for the audio cache and persists it to an app-private file. The
 * setters create entries on demand, and getItem never returns null. transferItemsFrom merges one
 * map into another. save writes a count and then one record per entry, and load reads the same
 * fields in the same order, so the two must change together. Cached file paths are derived from a
 * hash of the key plus the guessed file name, under a fixed folder on external storage.
 */
package com.dalmerix.songs;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import com.dalmerix.songs.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CacheItem of each URI, with the cache folder the downloaded files go to. Savers and loaders
 * use it from their own threads, hence the concurrent map.
 */
public class AudioCacheMap {

    /**
     * Told about each leftover partial download that createTempPath removes, together with whether
     * the delete worked.
     */
    interface MapListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * One shared instance built with no map listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Told of every setStatus call; when it is null, status changes go unreported.
     */
    StatusListener statusListener;
    MapListener mapListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(MapListener mapListener) {

        this.mapListener = mapListener;
    }

    /** Returns the item for key, adding one if there is none. */
    private CacheItem entry(String key) {

        CacheItem item = items.get(key);

        if (item == null) {
            item = new CacheItem();
            // The file name is fixed when the item is first created and stays with the item, so
            // getPath stays stable for that key.
            item.fileName = fileNameOf(key);
            items.put(key, item);
        }

        return item;
    }

    /** The hash keeps apart URIs that end in the same name. */
    private static String fileNameOf(String key) {

        // For a key whose hashCode is 255 and whose URI ends in song.mp3, this gives ff_song.mp3.
        // A negative hashCode gives eight hex digits, because toHexString treats the value as
        // unsigned.
        return Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
    }

    void setProgress(String key, int progress) {

        entry(key).progress = progress;
    }

    void setStatus(String key, CacheState status) {

        entry(key).state = status;

        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    void setFlag(String key, boolean downloaded) {

        entry(key).downloaded = downloaded;
    }

    boolean hasEntry(String key) {

        // A null key is answered false here because ConcurrentHashMap rejects null keys.
        return key != null && items.containsKey(key);
    }

    CacheItem getItem(String key) {

        CacheItem item = key != null ? items.get(key) : null;
        // An unknown key yields a new default item that is not stored in the map, so changing it
        // has no effect on the map.
        return item != null ? item : CacheItem.empty();
    }

    boolean isCached(String key) {

        return getItem(key).downloaded;
    }

    String getPath(String key) {

        CacheItem item = items.get(key);
        // Known items keep the name they were stored with, which for a loaded map comes from the
        // file. Unknown keys get the name computed now, which is the same name entry would give
        // them.
        return new File(getDirectory(), item != null ? item.fileName : fileNameOf(key)).getPath();
    }

    String getDirectory() {

        // The path is rebuilt from the external storage root on every call.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.dalmerix.songs/cache/audio").getPath();
    }

    /**
     * FileFetcher writes a download to a file named from this prefix next to its final file. What
     * earlier downloads of key left there (a killed process, a cancelled download still running
     * to its next progress step) is deleted first.
     */
    String createTempPath(String key) {

        String prefix = getPath(key) + ".part";
        // listFiles returns null when the folder does not exist or cannot be read, and the loop
        // condition then ends at once.
        File[] files = new File(getDirectory()).listFiles();

        for (int i = 0; files != null && i < files.length; i++) {

            // The prefix match catches any name that continues the prefix, e.g. both
            // ff_song.mp3.part1 and ff_song.mp3.part2.
            if (files[i].getPath().startsWith(prefix)) {

                boolean success = files[i].delete();

                if (mapListener != null) {
                    mapListener.onFileDeleted(key, files[i].getPath(), success);
                }
            }
        }

        return prefix;
    }

    void setTempPath(String key, String path) {

        entry(key).tempPath = path;
    }

    /** Moves other's items into this map. A downloaded item here is not replaced by one that is not. */
    void transferItemsFrom(AudioCacheMap other) {

        for (Map.Entry<String, CacheItem> item : other.items.entrySet()) {

            CacheItem existing = items.get(item.getKey());

            // An absent or not-downloaded item here is always replaced. A downloaded item here is
            // replaced only by another downloaded one, e.g. downloaded here and queued in other
            // keeps the item here.
            if (existing == null || !existing.downloaded || item.getValue().downloaded) {
                items.put(item.getKey(), item.getValue());
            }
        }

        // Afterwards other is empty, and the moved items belong to this map alone.
        other.items.clear();
    }

    /** Writes the items to the app file name through a temporary file, so readers never see half a file. */
    void save(Context context, String name) throws IOException {

        // The temp file is created in the same files folder as the target, so renameTo only moves
        // it within that folder.
        File temp = File.createTempFile(name, null, context.getFilesDir());

        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {

            // The copy is taken once, so the count written always matches the number of records
            // written, even while other threads change items.
            Map<String, CacheItem> snapshot = new HashMap<>(items);
            out.writeInt(snapshot.size());

            for (Map.Entry<String, CacheItem> item : snapshot.entrySet()) {

                out.writeUTF(item.getKey());
                out.writeUTF(item.getValue().fileName);
                // load turns the state back with valueOf, so the constant names of CacheState are
                // part of the file format. tempPath is not written.
                out.writeUTF(item.getValue().state.name());
                out.writeBoolean(item.getValue().downloaded);
                out.writeInt(item.getValue().progress);
            }
        }

        // If the rename fails, the temp copy is removed and any previous file under name is left
        // as it was.
        if (!temp.renameTo(context.getFileStreamPath(name))) {
            temp.delete();
            throw new IOException("Unable to write " + name);
        }
    }

    /** Reads a map saved under the app file name; FileNotFoundException when there is none. */
    static AudioCacheMap load(Context context, String name) throws IOException {

        // The loaded map has no listeners, and every item's tempPath stays null.
        AudioCacheMap map = new AudioCacheMap(null);

        // openFileInput throws FileNotFoundException when no such file exists; the loader and the
        // updater report that separately from other errors.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)))) {

            // The leading count decides how many records are read, so a count of zero or below
            // gives an empty map.
            for (int count = in.readInt(); count > 0; count--) {

                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.state = CacheState.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        }

        return map;
    }
}
