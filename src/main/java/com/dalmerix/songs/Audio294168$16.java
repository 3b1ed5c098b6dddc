package com.dalmerix.songs;

final class Audio294168$16 implements ShoutcastFetchTask.DownloadCallback {

    Audio294168$16(Audio294168 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onDownloadComplete(ShoutcastInfo trackInfo) {
        Audio294168.access$3300(this$0, val$item, trackInfo);
    }

    @Override
    public final void onDownloadError(String url, int reason) {
        // Only reasons -3 and -1 record the URL in lastBadUrl. Every other error is ignored.
        if (reason != -3 && reason != -1) {
            return;
        }
        this$0.lastBadUrl = url;
    }

    final Audio294168 this$0;
    final AudioItem val$item;
}
