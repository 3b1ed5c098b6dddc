/*
 * Runs one File.delete on AsyncTask's background thread and passes whether it worked to a callback
 * on the main thread.
 */
package com.dalmerix.songs;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file off the main thread and reports the result on it. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onDeleteComplete(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {

        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {

        // Only the first path is used. delete returns false for a missing file or a non-empty
        // folder.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {

        // Called on the main thread after doInBackground finishes, so callback must not be null.
        callback.onDeleteComplete(success);
    }
}
