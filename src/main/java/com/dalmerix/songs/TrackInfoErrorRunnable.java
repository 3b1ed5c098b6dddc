/*
 * Holds one Audio294168 activity from construction and, when run, ends the wait for track info on
 * the failure path. TrackTagsCallback is the success path, which shows the info instead.
 */
package com.dalmerix.songs;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    TrackInfoErrorRunnable(Audio294168 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The progress dialog is closed and a long toast is shown instead of the track-info dialog.
        activity.removeDialog(Audio294168.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio294168 activity;
}
