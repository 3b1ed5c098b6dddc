/*
 * Holds a playlist's fields, tracks, current index, shuffle order and repeat mode, and moves the
 * index through moveToNext and moveToPrevious, which share step(). PlaylistBuilder collects fields
 * and build() copies them into a new Playlist. PlaylistExpander fills items from four arrays on a
 * worker thread while the main thread may cancel it. PlaylistFile writes and reads every field in
 * one fixed binary order, and the PlaylistFile constructor adopts what load() read. Index checks
 * go through isValidIndex, so an out-of-range index yields null or false instead of an exception.
 */
package com.dalmerix.songs;

import android.content.Context;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a playlist with its current index, shuffle order and repeat mode.
 */
class Playlist {
    enum AdvanceReason { MANUAL, TRACK_ENDED }

    enum PlaylistSource { AUTOMATIC }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    String playlistId, folder, path, className, title, keywords, description, options;
    PlaylistSource source;
    PlaylistBuilder.ExpanderState expanderState;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Item indexes in play order; null until shuffle() or a load fills it.
     */
    List<Integer> shuffleOrder;
    List<AudioItem> items = new ArrayList<>();
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track. setCurrentIndex stores any value unchecked, and getters return
     * null or false for a value outside the list.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /** The playlist that file.load read. */
    Playlist(PlaylistFile file, Context context) {
        Playlist p = file.playlist;
        playlistId = p.playlistId; folder = p.folder; path = p.path; className = p.className;
        title = p.title; keywords = p.keywords; description = p.description; options = p.options;
        source = p.source; expanderState = p.expanderState; shuffleMode = p.shuffleMode; repeatMode = p.repeatMode;
        // items and shuffleOrder are the loaded playlist's own lists, not copies, so a change
        // through either Playlist shows in both.
        playerState = p.playerState; currentIndex = p.currentIndex; items = p.items; shuffleOrder = p.shuffleOrder;
    }

    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.Audio294168_expandable);
    }

    /** Playlists shared with the screen and the player are changed on the main thread only. */
    static void verifyState() {
        // Looper.myLooper() is null on a thread without a looper, and that also fails this check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlist changed off the main thread");
        }
    }

    int size() {
        // A null items list counts as empty, so every index check fails rather than throwing.
        return items == null ? 0 : items.size();
    }

    boolean isSame(Playlist p) {
        // Only ids are compared, so two playlists whose ids are both null count as the same. A
        // null argument never matches.
        return p != null && ObjectUtils.equals(playlistId, p.playlistId);
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * Every index from 0 to size() - 1 appears once, for example [2, 0, 1] for three items. The
     * new order replaces any earlier one.
     */
    void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    boolean moveToPrevious() {
        return step(-1);
    }

    /** A track that ended under ONE_TRACK plays again. */
    boolean moveToNext(AdvanceReason reason) {
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            // The index stays where it is, and the result is true only when a current track exists
            // to replay. A MANUAL advance still steps.
            return isValidIndex(currentIndex);
        }
        return step(1);
    }

    /** Steps in play order (the shuffle order when shuffling); only ALL_TRACKS wraps at either end. */
    private boolean step(int delta) {
        int n = size();
        if (n == 0) {
            return false;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // A missing order, or one whose length no longer matches after items changed, is rebuilt,
        // and the old order is lost.
        if (shuffled && (shuffleOrder == null || shuffleOrder.size() != n)) {
            shuffle();
        }
        // pos is the place in play order. In shuffle mode it is where currentIndex sits in
        // shuffleOrder: order [2, 0, 1] with currentIndex 0 gives pos 1.
        int pos = shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex;
        // A current index that is missing from the order (-1) or out of range starts at play
        // position 0 whichever way delta points, so moveToPrevious also lands on the first track.
        if (pos < 0 || pos >= n) {
            pos = 0; // no current track: start at the first
        } else {
            pos += delta;
            if (pos < 0 || pos >= n) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                // With n = 3, pos 3 wraps to 0 and pos -1 wraps to (-1 + 3) % 3 = 2. Adding n
                // keeps the remainder non-negative.
                pos = (pos + n) % n;
            }
        }
        // Maps the play position back to an item index: order [2, 0, 1] with pos 2 makes the
        // current index 1.
        currentIndex = shuffled ? shuffleOrder.get(pos) : pos;
        return true;
    }

    /**
     * Makes a playlist whose id and asset folder are its path.
     */
    static class PlaylistBuilder {
        enum ExpanderState { NOT_EXPANDABLE, PENDING, EXPANDING, EXPANDED, CANCELLED }

        String path, className, title, keywords, description, options;
        ExpanderState expanderState = ExpanderState.PENDING;
        PlaylistSource source;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        List<AudioItem> items = new ArrayList<>();

        PlaylistBuilder(Context context) {
        }

        /** One item per entry of the four arrays, in order, until cancelled. */
        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items = new ArrayList<>();
            // titles, descriptions and types are read at the same index as files, so each must be
            // at least as long as files. A cancel keeps the items already added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromString(types[i])));
            }
        }

        boolean isCancelled() {
            return expanderState == ExpanderState.CANCELLED;
        }

        Playlist build() {
            Playlist p = new Playlist();
            // The path serves as id, folder and path alike.
            p.playlistId = p.folder = p.path = path;
            p.className = className; p.title = title; p.keywords = keywords; p.description = description;
            p.options = options; p.expanderState = expanderState; p.source = source;
            p.shuffleMode = shuffleMode; p.repeatMode = repeatMode;
            // The item list is copied, so later changes to the builder's list do not reach the
            // built playlist.
            p.items = new ArrayList<>(items);
            return p;
        }
    }

    /**
     * Builds a playlist's items afresh from the four resource arrays on the manager's worker
     * thread, leaving the given items untouched; cancel() comes from the main thread.
     */
    static class PlaylistExpander extends PlaylistBuilder {
        /**
         * A separate volatile field lets the worker thread see a cancel() made on the main thread.
         * The inherited expanderState is copied from it only in buildPlaylist.
         */
        volatile ExpanderState state = ExpanderState.PENDING;

        PlaylistExpander(String playlistId, List<AudioItem> items) {
            super(null);
            path = playlistId;
            // A null list keeps the builder's empty one. In either case setTracks later replaces
            // the list with a new one.
            if (items != null) {
                this.items = items;
            }
        }

        synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }

        @Override
        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * This is synchronized with cancel(), so once the state is CANCELLED neither EXPANDING nor
         * EXPANDED overwrites it.
         */
        private synchronized void moveTo(ExpanderState next) {
            if (state != ExpanderState.CANCELLED) {
                state = next;
            }
        }

        /**
         * If the expansion is cancelled midway, the state stays CANCELLED, items hold the tracks
         * added before the cancel, and the caller still gets this expander back.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            moveTo(ExpanderState.EXPANDING);
            setTracks(files, titles, descriptions, types);
            moveTo(ExpanderState.EXPANDED);
            return this;
        }

        Playlist buildPlaylist() {
            // Copies the live state, so the built playlist records whether the expansion finished
            // or was cancelled.
            expanderState = state;
            return build();
        }
    }

    /**
     * A playlist saved to, or loaded from, an app file: the time saved, its fields, items,
     * current index and shuffle order.
     */
    static class PlaylistFile {
        enum PlaylistFileState { LOADING, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile so that a cancel set from another thread is seen by load's loop. The
         * PlaylistFile(Playlist) constructor leaves it null.
         */
        volatile PlaylistFileState state;
        long timestamp;
        final Playlist playlist;

        PlaylistFile() {
            playlist = new Playlist();
            state = PlaylistFileState.LOADING;
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * load() must read the same order: timestamp, eight nullable strings, five nullable enum
         * names, currentIndex, item count, seven strings per item, then the shuffle-order size (-1
         * for none) and its entries.
         */
        void write(DataOutputStream out) throws IOException {
            Playlist p = playlist;
            // The save time is kept in timestamp as well as written to the file.
            timestamp = System.currentTimeMillis();
            out.writeLong(timestamp);
            for (String s : new String[] {p.playlistId, p.folder, p.path, p.className, p.title, p.keywords, p.description, p.options}) {
                writeString(out, s);
            }
            for (Enum<?> e : new Enum<?>[] {p.source, p.expanderState, p.shuffleMode, p.repeatMode, p.playerState}) {
                writeString(out, e == null ? null : e.name());
            }
            out.writeInt(p.currentIndex);
            out.writeInt(p.size());
            for (int i = 0; i < p.size(); i++) {
                AudioItem item = p.items.get(i);
                for (String s : new String[] {item.uri, item.title, item.description, item.type.name(), item.album, item.artist, item.shoutcast}) {
                    writeString(out, s);
                }
            }
            List<Integer> order = p.shuffleOrder;
            // -1 tells load() to leave shuffleOrder null, while 0 loads an empty list.
            out.writeInt(order == null ? -1 : order.size());
            for (int i = 0; order != null && i < order.size(); i++) {
                out.writeInt(order.get(i));
            }
        }

        /** Reading stops where the file is cancelled; a name that fits no constant fails it. */
        void load(Context context, String filename) throws IOException {
            // The file is opened in the app's private storage. A file that ends early throws
            // EOFException, which is an IOException and goes through fail().
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                Playlist p = playlist;
                timestamp = in.readLong();
                p.playlistId = readString(in); p.folder = readString(in); p.path = readString(in);
                p.className = readString(in); p.title = readString(in); p.keywords = readString(in);
                p.description = readString(in); p.options = readString(in);
                p.source = readEnum(in, PlaylistSource.class);
                p.expanderState = readEnum(in, PlaylistBuilder.ExpanderState.class);
                p.shuffleMode = readEnum(in, ShuffleMode.class);
                p.repeatMode = readEnum(in, RepeatMode.class);
                p.playerState = readEnum(in, AudioService.PlaybackState.class);
                p.currentIndex = in.readInt();
                // Items are appended to the playlist's existing list, which is empty for
                // PlaylistFile(). Cancellation is checked before each item.
                for (int i = in.readInt(); i > 0 && !isCancelled(); i--) {
                    AudioItem item = new AudioItem(readString(in), readString(in), readString(in), readEnum(in, AudioItem.Type.class));
                    item.album = readString(in); item.artist = readString(in); item.shoutcast = readString(in);
                    p.items.add(item);
                }
                // After a cancel the state stays CANCELLED, the items read so far remain, and no
                // shuffle order is read.
                if (isCancelled()) {
                    return;
                }
                int count = in.readInt();
                if (count >= 0) {
                    p.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < count; i++) {
                        p.shuffleOrder.add(in.readInt());
                    }
                }
                if (!isCancelled()) {
                    // SAVED marks a complete read and is never set after a cancel.
                    state = PlaylistFileState.SAVED;
                }
            } catch (IOException e) {
                // The IOException is rethrown to the caller after the state is marked FAILED.
                fail();
                throw e;
            } catch (IllegalArgumentException e) {
                // Enum.valueOf throws this for a name with no matching constant. It is not
                // rethrown, so the caller sees only the FAILED state.
                fail();
            }
        }

        /**
         * A cancel takes priority over a failure: CANCELLED is never replaced.
         */
        private void fail() {
            if (!isCancelled()) {
                state = PlaylistFileState.FAILED;
            }
        }

        private static void writeString(DataOutputStream out, String s) throws IOException {
            // The flag keeps null apart from the empty string. writeUTF throws
            // UTFDataFormatException if the encoded string exceeds 65535 bytes.
            out.writeBoolean(s != null);
            if (s != null) {
                out.writeUTF(s);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static <E extends Enum<E>> E readEnum(DataInputStream in, Class<E> type) throws IOException {
            String name = readString(in);
            // A name with no matching constant throws IllegalArgumentException, which load() turns
            // into FAILED.
            return name == null ? null : Enum.valueOf(type, name);
        }
    }
}
