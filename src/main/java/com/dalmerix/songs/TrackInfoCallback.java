/*
 * One-method callback for a TrackInfo; TrackTagsCallback also handles a null one.
 */
package com.dalmerix.songs;

/** Gets the tags a metadata task found. */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
