/*
 * Base for the background lookups behind the track-info dialog. Subclasses do their work in
 * doInBackground and report on the main thread in onPostExecute, through the shared listener or
 * their own callbacks. item is not set by the constructor and stays null unless assigned. TagTask
 * opens a source through the subclass's setDataSource and turns its artist, album and year into a
 * TrackInfo, then picks one of three outcomes.
 */
package com.dalmerix.songs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;

/** Gets a track's info in the background for the track-info dialog. Once cancelled it reports nothing. */
abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {

    interface MetadataTaskListener {
        void onPostExecute(AudioItem item, DownloadResult result);
    }

    final MetadataTaskListener listener;
    /** The track asked about. */
    AudioItem item;

    MetadataTask(MetadataTaskListener listener) {
        this.listener = listener;
    }

    /** Reads a file's artist, album and year with MediaMetadataRetriever. */
    abstract static class TagTask<P> extends MetadataTask<P, TrackInfo> {
        /** Tags found. */
        TrackInfoCallback callback;
        /** The file has none of the tags. */
        Runnable noInfo;
        /** The file could not be read. */
        Runnable error;

        TagTask(MetadataTaskListener listener) {
            super(listener);
        }

        abstract void setDataSource(MediaMetadataRetriever retriever, P source) throws IOException;

        @Override
        protected TrackInfo doInBackground(P... sources) {
            // A task cancelled before it starts never creates a retriever.
            if (isCancelled()) {
                return null;
            }
            // Released in finally: the retriever is AutoCloseable only from API 29.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Any IOException or RuntimeException from setDataSource or extraction, such as an
                // unreadable file, yields null, which is the error outcome.
                setDataSource(retriever, sources[0]);
                return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            } catch (IOException | RuntimeException e) {
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    // Nothing is left to free.
                }
            }
        }

        @Override
        protected void onPostExecute(TrackInfo info) {
            // callback, noInfo and error are called without null checks, so all three must be set
            // before the task runs. TextUtils.isEmpty is true for both null and "", so a file
            // whose tags are all missing or blank goes to noInfo.
            if (info == null) {
                error.run();
            } else if (TextUtils.isEmpty(info.artist) && TextUtils.isEmpty(info.album) && TextUtils.isEmpty(info.year)) {
                noInfo.run();
            } else {
                callback.onTrackInfo(info);
            }
        }
    }
}
