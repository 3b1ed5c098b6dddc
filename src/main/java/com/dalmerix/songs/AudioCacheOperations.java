/*
 * Defines what a client may ask of the audio cache: whether a URI has an entry, that entry,
 * whether its file is downloaded, removing it, and starting a download with optional autoplay.
 */
package com.dalmerix.songs;

import android.app.PendingIntent;

/** What a client can ask of the audio cache. */
public interface AudioCacheOperations {

    boolean hasEntry(String key);

    CacheItem getItem(String key);

    boolean isCached(String key);

    boolean removeCached(String key);

    boolean download(String uriString, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent);
}
