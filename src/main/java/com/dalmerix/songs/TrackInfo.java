/*
 * Holds artist, album and year strings as plain mutable fields that are set together.
 */
package com.dalmerix.songs;

/** A file's tags. */
class TrackInfo {
    String artist;
    String album;
    String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
