/*
 * Opens the track info dialog for a track without tags. It closes the progress dialog, clears the
 * pending lookup, fills the activity's track-info fields with the item's title and description and
 * blanks elsewhere, then shows DIALOG_TRACK_INFO.
 */
package com.dalmerix.songs;

final class NoTrackTagsRunnable implements Runnable {

    NoTrackTagsRunnable(Audio294168 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same field setup as the TrackInfoCallback path, but artist, album and year are always
        // empty. pendingTrackItem is cleared here before the fields are filled.
        activity.removeDialog(Audio294168.DIALOG_GETTING_TRACK_INFO);
        activity.metadataTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;

        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.trackInfoScrollY = 0;
        activity.trackInfoShowing = true;
        activity.showDialog(Audio294168.DIALOG_TRACK_INFO);
    }

    final Audio294168 activity;

    final AudioItem item;
}
