/*
 * Holds one playlist track and the tests that decide how it is played. The track may be an asset
 * relative to the playlist folder, a web URI that may be cached, or any other URI. Items are
 * passed as Parcelables, so writeToParcel and CREATOR must keep the same field order. isSame
 * compares only the normalized URI, while equals also compares title, description and type.
 */
package com.dalmerix.songs;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset name inside the playlist's folder, a file or a live stream.
 */
class AudioItem implements Parcelable {
    enum Type {
        FILE, STREAM;

        boolean isStream() {
            return this == STREAM;
        }

        /** The track type strings of the resource arrays: "file" or "stream". */
        static Type fromString(String s) {
            // Anything other than stream, in any letter case, becomes FILE; this includes null.
            return "stream".equalsIgnoreCase(s) ? STREAM : FILE;
        }
    }

    /**
     * album, artist and shoutcast are set after construction and are not compared by equals.
     */
    String title, description, uri, album, artist, shoutcast;
    Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return new AudioItem(null, null, null, Type.FILE);
    }

    static String normalizeUri(String uri) {
        // Trims the URI and then percent-decodes it, so " a%20b.mp3 " becomes "a b.mp3". A null
        // URI becomes the empty string.
        return uri == null ? "" : Uri.decode(uri.trim());
    }

    static boolean isSame(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    boolean hasWebUri() {
        String u = uri == null ? "" : uri.trim().toLowerCase();
        return u.startsWith("http://") || u.startsWith("https://");
    }

    boolean isCacheable() {
        // Only http and https URIs qualify; the check trims the URI and ignores case.
        return hasWebUri();
    }

    /** A name with no scheme and no absolute path is an asset inside the playlist's folder. */
    boolean isAsset() {
        return uri != null && uri.length() > 0 && Uri.parse(uri).getScheme() == null && !uri.startsWith("/");
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem a = (AudioItem) o;
        return ObjectUtils.equals(uri, a.uri) && ObjectUtils.equals(title, a.title)
                && ObjectUtils.equals(description, a.description) && type == a.type;
    }

    @Override
    public int hashCode() {
        // Hashing only the URI stays consistent with equals, because items that are equal there
        // always have equal URIs.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(shoutcast);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads fields in the order writeToParcel wrote them: uri, title, description and the
            // type name, then album, artist and shoutcast.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.shoutcast = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
