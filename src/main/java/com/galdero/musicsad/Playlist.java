/*
 * Holds a playlist's tracks, its current index and its play modes, and steps through the tracks
 * either in order or in a shuffled order. PlaylistStore turns a playlist into JSON, writes it, and
 * reads it back from an app file. The Playlist(PlaylistStore) constructor rebuilds a playlist from
 * what load() read. PlaylistExpander builds a new playlist from parallel arrays of file, title,
 * description and player-type names. previous() and advance() share moveTo(), which wraps around
 * at both ends and maps play positions through shuffleOrder when shuffling.
 */
package com.galdero.musicsad;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * An ordered list of tracks with the current track, the repeat and shuffle modes and the shuffled
 * play order.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum AdvanceReason { MANUAL }

    public enum ExpandTrigger { AUTOMATIC }

    /**
     * Shared by all playlists and created lazily by ensureInitialized(), which is synchronized so
     * that concurrent callers create only one.
     */
    private static Random random;

    public ArrayList<AudioItem> items = new ArrayList<AudioItem>();
    public String id = "";
    public String source = "";
    public String folder = "";
    public String options = "";
    public String tags = "";
    public String metadata = "";
    public String extras = "";
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * The play order in shuffle mode: shuffleOrder.get(n) is the index of the n-th track to play.
     */
    public ArrayList<Integer> shuffleOrder;
    /**
     * -1 means there is no current track. setCurrentIndex turns any value outside 0..size()-1 into
     * -1.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * The playlist that the store read back.
     */
    Playlist(PlaylistStore store) {
        JSONObject json = store.json;
        id = json.optString("id");
        source = json.optString("source");
        folder = json.optString("folder");
        options = json.optString("options");
        tags = json.optString("tags");
        metadata = json.optString("metadata");
        extras = json.optString("extras");
        // A missing key falls back to OFF, but a stored name that is not a constant makes valueOf
        // throw IllegalArgumentException.
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        playlistMode = PlaylistMode.valueOf(json.optString("playlistMode", PlaylistMode.SEQUENTIAL.name()));
        JSONArray array = json.optJSONArray("items");
        for (int n = 0; array != null && n < array.length(); n++) {
            JSONObject o = array.optJSONObject(n);
            // Fields missing from an element read as empty strings, and a missing playerType reads
            // as STREAM.
            AudioItem item = new AudioItem(o.optString("title"), o.optString("description"), o.optString("url"),
                    PlayerType.valueOf(o.optString("playerType", PlayerType.STREAM.name())));
            item.artist = o.optString("artist");
            item.album = o.optString("album");
            item.year = o.optString("year");
            items.add(item);
        }
        // Set only after the items are added, because an index beyond the list at that point would
        // be stored as -1.
        setCurrentIndex(json.optInt("currentIndex", -1));
        // The shuffled order is not saved, so a shuffle-mode playlist that is read back gets a new
        // random order.
        if (playlistMode == PlaylistMode.SHUFFLE) {
            shuffle();
        }
    }

    /**
     * This app keeps its playlist in a file, so it is always loaded from there first.
     */
    public static boolean isStored(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_is_stored);
    }

    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        // items is public and can be set to null; that case counts as an empty playlist.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Example with 3 tracks: 2 stays 2, while 3 or -5 becomes -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // -1 never matches, so when there is no current track no index counts as current.
        return index != -1 && index == currentIndex;
    }

    /**
     * Same tracks in the same order, whatever the current track and modes.
     */
    public boolean isSameAs(Playlist other) {
        // Compares the item lists with ArrayList.equals, element by element through
        // AudioItem.equals.
        return other != null && (other == this || items.equals(other.items));
    }

    public void shuffle() {
        ensureInitialized();
        // A new list of 0..size()-1 is permuted on every call, so each track index appears exactly
        // once.
        shuffleOrder = new ArrayList<Integer>();
        for (int n = 0; n < size(); n++) {
            shuffleOrder.add(n);
        }
        Collections.shuffle(shuffleOrder, random);
    }

    /**
     * The position of the current track in the play order, -1 when there is none.
     */
    int getPlayPosition() {
        // Falls back to the plain index when not shuffling, or when the order's length no longer
        // matches the track count.
        if (playlistMode != PlaylistMode.SHUFFLE || shuffleOrder == null || shuffleOrder.size() != size()) {
            return currentIndex;
        }
        // indexOf gives -1 when currentIndex is -1.
        return shuffleOrder.indexOf(currentIndex);
    }

    private void moveTo(int position) {
        int count = size();
        if (count == 0) {
            return;
        }
        // Wraps the position into 0..count-1 in both directions: with 5 tracks, -1 becomes (-1 % 5
        // + 5) % 5 = 4, and 5 becomes 0.
        position = (position % count + count) % count;
        if (playlistMode == PlaylistMode.SHUFFLE) {
            // Rebuilds an order that is missing or stale, so that get(position) stays in range.
            if (shuffleOrder == null || shuffleOrder.size() != count) {
                shuffle();
            }
            currentIndex = shuffleOrder.get(position);
        } else {
            currentIndex = position;
        }
    }

    /**
     * Moves to the track before the current one in the play order, from the first to the last.
     */
    public void previous() {
        int position = getPlayPosition();
        // When there is no current track, this starts at position 0 instead of wrapping to the
        // last track.
        moveTo(position == -1 ? 0 : position - 1);
    }

    /**
     * Moves to the track after the current one in the play order, from the last to the first.
     */
    public void advance(AdvanceReason reason) {
        // When there is no current track the position is -1, so this moves to position 0. From the
        // last position it also wraps to 0.
        moveTo(getPlayPosition() + 1);
    }

    /**
     * Reads and writes the playlist as JSON in one of the app's files, with the time it was saved.
     */
    public static class PlaylistStore {
        public enum StoreState { PENDING, RUNNING, COMPLETED, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED set from another thread is seen by load() at its next
         * buffer.
         */
        public volatile StoreState state = StoreState.PENDING;
        public long timestamp;
        JSONObject json;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            try {
                json = new JSONObject();
                // currentIndex is saved but shuffleOrder is not. A JSONException here is rethrown
                // unchecked.
                json.put("id", playlist.id).put("source", playlist.source).put("folder", playlist.folder)
                        .put("options", playlist.options).put("tags", playlist.tags)
                        .put("metadata", playlist.metadata).put("extras", playlist.extras)
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("playlistMode", playlist.playlistMode.name())
                        .put("currentIndex", playlist.getCurrentIndex());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("url", item.url).put("artist", item.artist).put("album", item.album)
                            .put("year", item.year).put("playerType", item.playerType.name()));
                }
                json.put("items", array);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public void save(DataOutputStream out) throws IOException {
            // The save time goes into the JSON as well as into the field, so that load() can read
            // it back.
            timestamp = System.currentTimeMillis();
            try {
                json.put("timestamp", timestamp);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // Writes raw UTF-8 JSON with no length prefix, and load() reads up to the end of the
            // file.
            out.write(json.toString().getBytes("UTF-8"));
        }

        /**
         * Throws FileNotFoundException when nothing is stored; a file that is no playlist marks the
         * store FAILED.
         */
        public void load(Context context, String filename) throws FileNotFoundException, IOException {
            state = StoreState.RUNNING;
            // If the file is absent, openFileInput throws FileNotFoundException and the state is
            // left RUNNING.
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The cancel check runs after each read, so a cancel stops the read within one
                // 8192-byte buffer.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    // A cancelled load keeps its earlier json and returns without an error.
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // getLong throws JSONException when the timestamp is missing, so JSON saved
                // without one also marks the store FAILED.
                timestamp = json.getLong("timestamp");
                state = StoreState.COMPLETED;
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException("Not a playlist: " + filename, e);
            } finally {
                in.close();
            }
        }
    }

    /**
     * Builds a playlist from the four track arrays: file, title, description and PlayerType name.
     */
    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, RESOURCES }

        public String playlistKey;
        public String source = "";
        /**
         * Where the tracks come from.
         */
        public ExpandState expandState = ExpandState.PENDING;
        /**
         * How far an expand has come.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        public ExpandTrigger expandTrigger = ExpandTrigger.AUTOMATIC;
        public PlaylistMode defaultPlaylistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode defaultRepeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String options = "";
        public String tags = "";
        public String metadata = "";
        public String extras = "";
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];
        /**
         * Volatile so that cancel() called from another thread stops build() between tracks.
         */
        private volatile boolean cancelled;
        private Playlist result;

        /**
         * The context is not used, so the key stays null and the arrays stay empty.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String source) {
            this.playlistKey = id;
            this.source = source;
        }

        public void setResources(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The arrays are kept as the references given, so later changes to them show up in the
            // next build().
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        /**
         * Builds the playlist at once; without resources it holds no tracks.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = playlistKey;
            playlist.source = source;
            playlist.options = options;
            playlist.tags = tags;
            playlist.metadata = metadata;
            playlist.extras = extras;
            playlist.playlistMode = defaultPlaylistMode;
            playlist.repeatMode = defaultRepeatMode;
            // The length of files decides the track count. Shorter title or description arrays
            // give empty strings, and a missing type gives STREAM. For example, 3 files with 2
            // titles give a third track with an empty title. An unknown type name makes valueOf
            // throw.
            for (int n = 0; n < files.length && !cancelled; n++) {
                playlist.items.add(new AudioItem(n < titles.length ? titles[n] : "",
                        n < descriptions.length ? descriptions[n] : "", files[n],
                        n < types.length ? PlayerType.valueOf(types[n]) : PlayerType.STREAM));
            }
            // Shuffled here so that a shuffle-mode playlist starts with an order that matches its
            // tracks.
            if (playlist.playlistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /**
         * The result is null when there is nothing to expand or the expand was cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpandState.RUNNING;
            setResources(files, titles, descriptions, types);
            Playlist playlist = build();
            // A cancel during build() leaves a partial playlist behind, so the flag is checked
            // again here and that playlist is dropped.
            result = cancelled || playlist.size() == 0 ? null : playlist;
            return this;
        }

        public Playlist getResult() {
            return result;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
