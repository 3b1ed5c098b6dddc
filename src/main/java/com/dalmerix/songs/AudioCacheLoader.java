/*
 * Loads one saved audio cache file from app storage on the IntentService worker thread and hands
 * the resulting map to AudioCacheService. It then reports the outcome by local broadcast. Intents
 * are handled one at a time, in arrival order.
 */
package com.dalmerix.songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME, registers its map under that name and broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {

        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String filename = intent.getStringExtra("com.dalmerix.songs.extra.FILENAME");
        // The result stays LOADED only when load returns normally. FileNotFoundException is caught
        // first because it is a kind of IOException, which is how a missing file is told apart
        // from any other read failure.
        String result = "LOADED";

        try {
            AudioCacheService.registerMap(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }

        // The result word becomes the action suffix, e.g.
        // com.dalmerix.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND, so receivers filter by
        // action. MERGE_AND_DELETE is echoed as false when the request did not carry it.
        Intent bCast = new Intent("com.dalmerix.songs.AudioCacheLoader.broadcast." + result);
        bCast.addCategory(Intent.CATEGORY_DEFAULT);
        bCast.putExtra("com.dalmerix.songs.extra.FILENAME", filename);
        bCast.putExtra("com.dalmerix.songs.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.dalmerix.songs.extra.MERGE_AND_DELETE", false));

        LocalBroadcastManager.getInstance(this).sendBroadcast(bCast);
    }
}
