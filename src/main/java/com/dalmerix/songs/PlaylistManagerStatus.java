/*
 * Load, save and expand states plus UNKNOWN, FRESH and STALE. Stored names must keep matching
 * these constants.
 */
package com.dalmerix.songs;

/**
 * What Audio294168_PlaylistManager last did; stored by name in its preferences.
 */
enum PlaylistManagerStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    SAVING, SAVED, ERROR_SAVING, EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING
}
