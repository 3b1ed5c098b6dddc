/*
 * Copies an HTTP response body into a uniquely named temporary file in the target's folder and
 * then renames that file to the target. A FetchListener receives progress and can stop the copy.
 * The steps run in a fixed order: headers, status check, content-type check, total size, copy
 * loop, rename. The finally block deletes any temporary file that is left and disconnects, whether
 * the download succeeded, was stopped or threw.
 */
package com.dalmerix.songs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL over HTTP into a temporary file beside "to" (named "to" + ".part...") and renames
 * it to "to" once complete, so a stopped or failed download leaves no file behind.
 */
final class FileFetcher {

    interface FetchListener {
        int getUpdateThreshold();

        /** 0 when the server gives no length. */
        void setTotalBytes(long bytes);

        /** Returns true to stop the download. */
        boolean onProgress(long bytes);
    }

    static void download(String uri, File to, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         FetchListener listener) throws IOException {

        // openConnection only prepares the request, and getResponseCode makes the connection, so
        // the Accept header has to be set before that call.
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        // Its own name, so a cancelled download still running cannot touch a new one's file.
        File temp = File.createTempFile(to.getName() + ".part", null, to.getParentFile());

        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(uri + ": HTTP " + connection.getResponseCode());
            }

            String type = connection.getContentType();

            // Only the bare type is compared, so "Audio/MPEG; charset=x" becomes "audio/mpeg". The
            // collection must therefore hold lowercase types without parameters. A missing header
            // or a null collection skips the check.
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException(uri + ": unacceptable type " + type);
            }

            // getContentLength is -1 when the length is unknown, and the max turns that into 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));

            boolean stopped = false;

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {

                byte[] buffer = new byte[8192];
                long total = 0;
                long reported = 0;

                // Progress is reported each time the threshold is passed, and once more at the end.
                for (int count; !stopped && (count = in.read(buffer)) >= 0; ) {

                    out.write(buffer, 0, count);
                    total += count;

                    // The threshold is read on every chunk. With a threshold of 65536 and full
                    // 8192-byte reads, onProgress gets 65536, then 131072 and so on, and any
                    // remainder is reported after the loop. A threshold of 0 reports after every
                    // read.
                    if (total - reported >= listener.getUpdateThreshold()) {
                        reported = total;
                        stopped = listener.onProgress(total);
                    }
                }

                if (!stopped && total > reported) {
                    stopped = listener.onProgress(total);
                }
            }

            // A stopped download is never renamed, so the target is not created.
            if (!stopped && !temp.renameTo(to)) {
                throw new IOException("Unable to write " + to);
            }
        } finally {
            // Nothing is left here after a successful rename.
            temp.delete();
            connection.disconnect();
        }
    }
}
