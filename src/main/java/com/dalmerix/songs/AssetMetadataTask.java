/*
 * Gives a MediaMetadataRetriever the byte range of an asset descriptor, so the generic tag-reading
 * task can read tags from an asset packed inside the APK by offset and length.
 */
package com.dalmerix.songs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset; closes its descriptor when done. */
class AssetMetadataTask extends MetadataTask.TagTask<AssetFileDescriptor> {

    AssetMetadataTask(MetadataTaskListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) throws IOException {
        // Try-with-resources closes the descriptor whether or not setDataSource throws, so afd is
        // unusable once this method returns.
        try (AssetFileDescriptor fd = afd) {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }
}
