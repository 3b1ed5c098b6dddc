/*
 * Parses the one-line SHOUTcast status page into counts, status, bitrate and title, and rejects
 * anything else with IllegalArgumentException.
 */
package com.dalmerix.songs;

/**
 * A SHOUTcast status page (7.html): one line of current listeners, stream status (0 offline),
 * peak listeners, max listeners, unique listeners, bitrate and song title, which may hold commas.
 */
class ShoutcastInfo extends DownloadResult {

    /** Throws IllegalArgumentException when the page is not such a line. */
    ShoutcastInfo(String page) {
        // Tags are stripped first, and the limit of 7 keeps commas in the title:
        // "<body>12,1,40,100,9,128,A, B</body>" gives values[6] = "A, B".
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            throw new IllegalArgumentException("Not a status line: " + page);
        }
        // A non-numeric field throws NumberFormatException, which is also an
        // IllegalArgumentException.
        currentListeners = Integer.parseInt(values[0].trim());
        status = Integer.parseInt(values[1].trim());
        peakListeners = Integer.parseInt(values[2].trim());
        maxListeners = Integer.parseInt(values[3].trim());
        uniqueListeners = Integer.parseInt(values[4].trim());
        bitrate = Integer.parseInt(values[5].trim());
        streamTitle = values[6];
    }
}
