/*
 * Writes the in-memory cache map registered under a file name to the app file of that name, then
 * announces SAVED, CANCELLED or ERROR by local broadcast. The service enters the foreground in
 * onCreate, before it handles its first intent.
 */
package com.dalmerix.songs;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.registerMap) to that app file.
 * CANCELLED means the map was dropped before it could be written.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {

        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // The foreground step happens once per service instance, before any intent is handled.
        goToForeground(this);
    }

    /** Services started with startForegroundService (this one, AudioCacheUpdater) must go to the foreground. */
    static void goToForeground(Service service) {

        // Only a small download icon is set on the notification, which uses the audio_cache
        // channel.
        service.startForeground(IdGenerator.next(), new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String filename = intent.getStringExtra("com.dalmerix.songs.extra.FILENAME");
        // A null result means no map is registered under that name; this is reported as CANCELLED
        // and nothing is written.
        AudioCacheMap map = AudioCacheService.findCachedMap(filename);
        String result = "CANCELLED";

        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent bCast = new Intent("com.dalmerix.songs.AudioCacheSaver.broadcast." + result);
        bCast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is echoed, so receivers match a result to its request by file name.
        bCast.putExtra("com.dalmerix.songs.extra.FILENAME", filename);

        LocalBroadcastManager.getInstance(this).sendBroadcast(bCast);
    }
}
