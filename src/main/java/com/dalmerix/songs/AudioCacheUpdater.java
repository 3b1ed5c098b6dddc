/*
 * Marks one key's entry as downloaded in a named cache file and writes the file back, running as a
 * foreground service. It then broadcasts the outcome with every extra of the request echoed. A
 * registered in-memory map is preferred, so that its other pending changes are saved along with
 * the flag; otherwise the file is read from storage.
 */
package com.dalmerix.songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dalmerix.songs.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded in the cache file AUDIO_CACHE_FILENAME, which is not the
 * service's current one. The registered map of that file is used if there is one, else the file
 * is read. Broadcasts SAVED, CANCELLED (the file is gone, e.g. merged away) or ERROR with all the
 * received extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {

        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {

        super.onCreate();
        AudioCacheSaver.goToForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String filename = intent.getStringExtra("com.dalmerix.songs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dalmerix.songs.extra.KEY");
        String result = "SAVED";

        try {
            AudioCacheMap map = AudioCacheService.findCachedMap(filename);

            if (map == null) {
                // A missing file throws FileNotFoundException here, which ends as CANCELLED
                // without creating the file.
                map = AudioCacheMap.load(this, filename);
            }

            // The flag is set before the status, so a status listener on a registered map already
            // sees the entry marked downloaded.
            map.setFlag(key, true);
            map.setStatus(key, CacheState.DOWNLOADED);
            // The write goes through AudioCacheMap.save, so a failed write leaves the old file in
            // place and ends as ERROR.
            map.save(this, filename);
        } catch (FileNotFoundException e) {
            result = "CANCELLED";
        } catch (IOException e) {
            result = "ERROR";
        }

        Intent bCast = new Intent("com.dalmerix.songs.AudioCacheUpdater.broadcast." + result);
        bCast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all received extras, KEY and AUDIO_CACHE_FILENAME included, lets receivers tell
        // which entry and file the result belongs to.
        bCast.putExtras(intent.getExtras());

        LocalBroadcastManager.getInstance(this).sendBroadcast(bCast);
    }
}
