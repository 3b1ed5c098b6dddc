/*
 * Routes one track's SHOUTcast lookup back to the activity. A parsed page opens the track's info
 * through showTrackInfo, and a failure at most stores the failing URL.
 */
package com.dalmerix.songs;

final class ShoutcastStatusCallback implements ShoutcastFetchTask.DownloadCallback {

    ShoutcastStatusCallback(Audio294168 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(ShoutcastInfo trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onDownloadError(String url, int reason) {
        // Only a bad page and an I/O error record the URL in lastBadUrl. Every other error is
        // ignored.
        if (reason != ShoutcastFetchTask.ERROR_BAD_PAGE && reason != ShoutcastFetchTask.ERROR_IO) {
            return;
        }
        activity.lastBadUrl = url;
    }

    final Audio294168 activity;
    final AudioItem item;
}
