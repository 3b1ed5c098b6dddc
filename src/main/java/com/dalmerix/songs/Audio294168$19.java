package com.dalmerix.songs;

import android.widget.Toast;

final class Audio294168$19 implements Runnable {

    Audio294168$19(Audio294168 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed and a long toast is shown instead of dialog 2.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio294168 this$0;
}
