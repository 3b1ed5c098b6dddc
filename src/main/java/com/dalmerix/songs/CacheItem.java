/*
 * Mutable record of one cached URI, stored by AudioCacheMap under its key. A new item starts not
 * downloaded, with an empty file name, state NONE, progress 0 and no temp path.
 */
package com.dalmerix.songs;

/**
 * One cached URI: its state, whether its file is downloaded, the file's name inside the cache
 * folder, the saved playback progress and the temporary file prefix of a running download.
 */
public class CacheItem {

    enum CacheState {NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED}

    boolean downloaded;
    String fileName = "";
    CacheState state = CacheState.NONE;
    int progress;
    String tempPath;

    static CacheItem empty() {

        // Returns a new object on every call, so callers may change it without affecting one
        // another.
        return new CacheItem();
    }
}
