/*
 * A MetadataTask.TagTask whose source is a URI string, handed to MediaMetadataRetriever together
 * with an empty header map.
 */
package com.dalmerix.songs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a file given by its URI, a web one included. */
class StreamMetadataTask extends MetadataTask.TagTask<String> {

    StreamMetadataTask(MetadataTaskListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        // The empty map adds no request headers.
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
