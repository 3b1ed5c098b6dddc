package com.dalmerix.songs;

final class Audio294168$17 implements TrackInfoCallback {

    Audio294168$17(Audio294168 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(TrackInfo tagInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);

        Audio294168.access$5300(this$0);

        this$0.trackInfoTitle = val$item.title;

        // Null tag data clears artist, album and year so values from a previous track never show.
        if (tagInfo == null) {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        } else {
            this$0.trackInfoArtist = tagInfo.artist;
            this$0.trackInfoAlbum = tagInfo.album;
            this$0.trackInfoYear = tagInfo.year;
        }

        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio294168.access$5100(this$0);
        // Set before showDialog(2) so the flag is already true when the dialog appears.
        this$0.trackInfoShowing = true;
        Audio294168.access$5500(this$0);
        this$0.showDialog(2);
    }

    final Audio294168 this$0;

    final AudioItem val$item;
}
