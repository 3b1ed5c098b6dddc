/*
 * Runs one status lookup for a live stream on the AsyncTask worker thread and hands the outcome to
 * the main thread. A parsed page goes to the callback, and any other result goes to the shared
 * listener together with item.
 */
package com.dalmerix.songs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast status page 7.html from a live stream's server (same scheme, host and
 * port). Success goes to callback.onDownloadComplete; a failure goes to callback.onDownloadError,
 * then the listener gets DownloadResult.empty().
 */
class ShoutcastFetchTask extends MetadataTask<String, DownloadResult> {

    interface DownloadCallback {
        void onDownloadComplete(ShoutcastInfo info);

        void onDownloadError(String url, int reason);
    }

    /** No connection or a read that failed. */
    static final int ERROR_IO = -1;
    /** The server answered with another status than 200. */
    static final int ERROR_HTTP = -2;
    /** The page is not a status line. */
    static final int ERROR_BAD_PAGE = -3;

    DownloadCallback callback;

    ShoutcastFetchTask(MetadataTaskListener listener) {
        super(listener);
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        if (isCancelled()) {
            return null;
        }
        int reason;
        try {
            URL stream = new URL(urls[0]);
            // Keeps the scheme, host and port and replaces the path and query with /7.html. A
            // stream URL without a port gives -1, which selects the scheme's default port.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                // A server that stops answering ends in SocketTimeoutException, an IOException, so
                // the task reports ERROR_IO instead of waiting indefinitely.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // SHOUTcast servers send the status page to browsers only.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    reason = ERROR_HTTP;
                } else {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    // Only the first line is parsed. An empty body becomes "", which ShoutcastInfo
                    // rejects, so the result is ERROR_BAD_PAGE.
                    String line = reader.readLine();
                    return new ShoutcastInfo(line == null ? "" : line);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IllegalArgumentException e) {
            reason = ERROR_BAD_PAGE;
        } catch (IOException e) {
            reason = ERROR_IO;
        }
        // A task cancelled during the fetch reports no error. AsyncTask skips onPostExecute after
        // a cancel.
        if (isCancelled()) {
            return null;
        }
        callback.onDownloadError(urls[0], reason);
        return DownloadResult.empty();
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        // A failure arrives as DownloadResult.empty(), so the listener gets it only after the
        // error callback has already run.
        if (result instanceof ShoutcastInfo) {
            callback.onDownloadComplete((ShoutcastInfo) result);
        } else {
            listener.onPostExecute(item, result);
        }
    }
}
