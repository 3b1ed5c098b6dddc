package com.dalmerix.songs;

final class Audio294168$18 implements Runnable {

    Audio294168$18(Audio294168 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        // Same field setup as the TrackInfoCallback path, but artist, album and year are always
        // empty. access$5500 runs here before the fields are filled.
        this$0.removeDialog(3);
        Audio294168.access$5300(this$0);
        Audio294168.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;

        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";

        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;

        Audio294168.access$5100(this$0);
        this$0.trackInfoShowing = true;
        this$0.showDialog(2);
    }

    final Audio294168 this$0;

    final AudioItem val$item;
}
