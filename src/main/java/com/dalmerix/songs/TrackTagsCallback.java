/*
 * Success path of a track-info lookup. Given the tags, it copies them, together with the
 * AudioItem's title and description, into the activity's trackInfo fields. It then clears
 * metadataTask and pendingTrackItem and shows the track-info dialog.
 */
package com.dalmerix.songs;

final class TrackTagsCallback implements TrackInfoCallback {

    TrackTagsCallback(Audio294168 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo tagInfo) {
        // The progress dialog is removed before the track-info dialog is shown.
        activity.removeDialog(Audio294168.DIALOG_GETTING_TRACK_INFO);

        activity.metadataTask = null;

        activity.trackInfoTitle = item.title;

        // Null tag data clears artist, album and year so values from a previous track never show.
        if (tagInfo == null) {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        } else {
            activity.trackInfoArtist = tagInfo.artist;
            activity.trackInfoAlbum = tagInfo.album;
            activity.trackInfoYear = tagInfo.year;
        }

        // The Shoutcast field is always blanked here, because this path has only file tags.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Each newly shown track starts scrolled to the top.
        activity.trackInfoScrollY = 0;
        // Set before showDialog so the flag is already true when the dialog appears.
        activity.trackInfoShowing = true;
        activity.pendingTrackItem = null;
        activity.showDialog(Audio294168.DIALOG_TRACK_INFO);
    }

    final Audio294168 activity;

    final AudioItem item;
}
