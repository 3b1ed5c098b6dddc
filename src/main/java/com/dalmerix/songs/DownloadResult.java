/*
 * Plain holder of a stream's status, listener counts, bitrate and title. Producers fill the fields
 * and readers use them directly.
 */
package com.dalmerix.songs;

/**
 * A live stream's SHOUTcast status as the track-info dialog shows it. empty() is the one
 * "nothing found" result, compared by identity.
 */
class DownloadResult {
    /**
     * Callers detect "no result" with == empty(), so this shared instance must never be filled in.
     */
    private static final DownloadResult EMPTY = new DownloadResult();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String streamTitle = "";

    static DownloadResult empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return streamTitle;
    }
}
