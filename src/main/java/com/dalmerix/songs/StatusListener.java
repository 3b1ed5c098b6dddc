/*
 * Callback that takes a key and the CacheItem state it now has.
 */
package com.dalmerix.songs;

public interface StatusListener {

    void onStatusChanged(String key, CacheItem.CacheState status);
}
