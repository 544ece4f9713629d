/*
 * Keeps a track list and a current index, and moves through it with step, over either the natural
 * order or shuffleOrder, with the repeat mode deciding what happens at the ends. Playlists are
 * made three ways: Builder from resource arrays, PlaylistExpander by fetching nested lists, and
 * the JSON constructor from a loaded PlaylistFile. PlaylistFile.write saves the fields that
 * constructor reads back. The Playlist.class lock, taken by the JSON constructor, by the expander
 * and by sync(), is what makes fields set on one thread visible on another.
 */
package com.torvevio.said.ouledhouate.app.zrikaphone;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A list of tracks with a current index, played in order or shuffled. Assets among its tracks lie
 * in its folder, the part of its id before the last '/'.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /**
     * What moves the playlist on: the user, or the end of a track (the service's trigger, the only
     * one on which ONE_TRACK repeats).
     */
    public enum Trigger { MANUAL, TRACK_END }

    public String id;
    public String title;
    public String description;
    public String subtitle;
    public String category;
    public String url;
    /**
     * The folder is "" when there is none, in which case AudioItem.getAssetPath returns the url
     * alone.
     */
    public String folder;
    public String className;
    public List<AudioItem> items = new ArrayList<>();
    /** The play order under SHUFFLE: indices into items. */
    public List<Integer> shuffleOrder;
    /**
     * Build and expand set this to items.size(), and the JSON constructor restores the saved
     * number; it does not follow later edits to items.
     */
    public int trackCount;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    /**
     * PlaylistFile does not save this, so a loaded playlist starts Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means there is no current track. setCurrentIndex stores -1 for any index outside items.
     */
    private int currentIndex = -1;

    /**
     * The id "music/rock/list" gives the folder "music/rock"; a null id, or one without '/', gives
     * "".
     */
    private Playlist(String id) {
        this.id = id;
        int slash = id == null ? -1 : id.lastIndexOf('/');
        folder = slash < 0 ? "" : id.substring(0, slash);
    }

    /**
     * The playlist that a PlaylistFile loaded.
     */
    public Playlist(PlaylistFile file, Context context) {
        JSONObject json = file.json;
        // Holding the class lock makes these fields visible to a thread that later calls sync().
        synchronized (Playlist.class) {
            // JSONObject.put drops a key whose value is null, so null fields saved by write come
            // back as null through these fallbacks.
            id = json.optString("id", null);
            title = json.optString("title", null);
            description = json.optString("description", null);
            subtitle = json.optString("subtitle", null);
            category = json.optString("category", null);
            url = json.optString("url", null);
            folder = json.optString("folder", "");
            className = json.optString("className", null);
            trackCount = json.optInt("trackCount");
            // An absent key keeps the field's default; an unknown name makes valueOf throw
            // IllegalArgumentException.
            shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
            repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
            expandMode = ExpandMode.valueOf(json.optString("expandMode", expandMode.name()));
            JSONArray array = json.optJSONArray("items");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject entry = array.optJSONObject(i);
                // The type must be an exact enum name, as write stores it: optString gives "" for
                // an absent key, and valueOf("") throws.
                AudioItem item = new AudioItem(entry.optString("url", null), entry.optString("title", null),
                        entry.optString("description", null), AudioItem.Type.valueOf(entry.optString("type")));
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                items.add(item);
            }
            // When this key is absent, shuffleOrder stays null, and step builds a new order the
            // first time it runs under SHUFFLE.
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    shuffleOrder.add(order.optInt(i));
                }
            }
            currentIndex = json.optInt("currentIndex", -1);
        }
    }

    /**
     * Playlists are filled on the playlist manager's worker thread under this class's lock; taking
     * it makes what that thread wrote visible to the caller.
     */
    public static synchronized void sync() {
    }

    /**
     * True when the Audio238783 tracks hold a playlist track, one that expanding replaces.
     */
    public static boolean isExpandable(Context context) {
        // Type.of trims and upper-cases each entry; an unknown name throws
        // IllegalArgumentException.
        for (String type : context.getResources().getStringArray(R.array.Audio238783_track_types)) {
            if (AudioItem.Type.of(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * The four arrays run in parallel, and each needs at least files.length entries. A null type
     * becomes FILE.
     */
    static List<AudioItem> itemsOf(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> items = new ArrayList<>(files.length);
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.of(types[i])));
        }
        return items;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // With three items, 5 or -2 both store -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even while currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return items != null && index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    /**
     * Moves to the next track in play order and returns its index, or -1 at the end (the current
     * index then stays). ONE_TRACK repeats the current track when a track ends; ALL_TRACKS wraps.
     */
    public int next(Trigger trigger) {
        // Only a TRACK_END with a valid current track stays put; a MANUAL trigger under ONE_TRACK
        // moves on like OFF.
        if (trigger == Trigger.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        return step(1);
    }

    public int previous() {
        return step(-1);
    }

    private int step(int by) {
        List<Integer> order = new ArrayList<>();
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // An order that is missing, or whose length no longer matches items, is rebuilt, which
            // also reshuffles it.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            order = shuffleOrder;
        } else {
            for (int i = 0; i < size(); i++) {
                order.add(i);
            }
        }
        // An empty playlist returns -1 and leaves currentIndex as it was.
        if (order.isEmpty()) {
            return -1;
        }
        // With no current track both directions start at the first one.
        int position = order.indexOf(currentIndex);
        // indexOf gives -1 for a current index that is not in the order, which includes -1 itself.
        position = position == -1 ? 0 : position + by;
        if (position < 0 || position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            // Adding the size first keeps the result non-negative: with four tracks, position -1
            // becomes 3 and position 4 becomes 0.
            position = (position + order.size()) % order.size();
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    public void shuffle() {
        // Any earlier order is discarded, so each call gives a new random order over every current
        // index.
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /**
     * Two playlists match when they are the same list, known by its id.
     */
    public boolean matches(Playlist other) {
        // Two playlists whose ids are both null also match.
        return other != null && Objects.equals(id, other.id);
    }

    /**
     * Collects settings and tracks; build hands its own items list to the playlist, so later edits
     * to either list show in both.
     */
    public static class Builder {

        public enum Source { RESOURCES }

        public String id;
        public Source source = Source.RESOURCES;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        private List<AudioItem> items = new ArrayList<>();

        /**
         * The context is neither used nor kept.
         */
        public Builder(Context context) {
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items = itemsOf(files, titles, descriptions, types);
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id);
            playlist.items = items;
            playlist.trackCount = items.size();
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.className = className;
            // A SHUFFLE playlist gets its order here, so step finds one of the right length.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * The saved form of a playlist: JSON text with the time it was written. PlaylistFile() loads
     * one, PlaylistFile(playlist) writes that playlist.
     */
    public static class PlaylistFile {

        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile, so a CANCELLED set by another thread is seen by load between reads.
         */
        public volatile State state = State.PENDING;
        /** When the file was written, in milliseconds since the epoch. */
        public long timestamp;
        private final Playlist playlist;
        JSONObject json;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the named private file; text that is not a saved playlist leaves the state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // Cancellation is checked before each read, so it takes effect within one
                // 8192-byte chunk; try-with-resources closes the stream either way.
                for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // A cancelled load leaves json and timestamp untouched and the state CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                // A missing timestamp also throws JSONException, so such text counts as FAILED. An
                // IOException from opening or reading the file escapes instead and leaves the
                // state RUNNING.
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = json.getLong("timestamp");
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        public void write(DataOutputStream out) throws IOException {
            // This needs the constructor that took a playlist; an instance made with
            // PlaylistFile() holds none.
            Playlist p = playlist;
            try {
                JSONObject json = new JSONObject();
                // The write time goes both into this field and into the saved JSON, where load
                // reads it back.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp).put("id", p.id).put("title", p.title)
                        .put("description", p.description).put("subtitle", p.subtitle).put("category", p.category)
                        .put("url", p.url).put("folder", p.folder).put("className", p.className)
                        .put("trackCount", p.trackCount).put("shuffleMode", p.shuffleMode.name())
                        .put("repeatMode", p.repeatMode.name()).put("expandMode", p.expandMode.name())
                        .put("currentIndex", p.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : p.items) {
                    items.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist).put("album", item.album)
                            .put("year", item.year).put("type", item.type.name()));
                }
                json.put("items", items);
                if (p.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
                }
                // The output is the raw UTF-8 JSON text with no length prefix; load reads the file
                // to its end.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the track arrays, putting in place of each playlist track (an .m3u or
     * .pls url) the entries fetched from it; a list that can't be fetched stays as its track.
     */
    public static class PlaylistExpander {

        public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        public volatile State state = State.PENDING;
        public String title;
        public String description;
        public String subtitle;
        public String category;
        private final String id;
        private final int trackCount;
        private Playlist result;

        public PlaylistExpander(String id, int trackCount) {
            this.id = id;
            this.trackCount = trackCount;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            // trackCount only sizes the initial list; the result's trackCount is the expanded
            // size.
            List<AudioItem> items = new ArrayList<>(trackCount);
            for (AudioItem track : itemsOf(files, titles, descriptions, types)) {
                // Checked between tracks only, so a fetch already running finishes before a cancel
                // is seen; returning here leaves no result.
                if (isCancelled()) {
                    return this;
                }
                List<AudioItem> entries = null;
                if (track.type == AudioItem.Type.PLAYLIST) {
                    try {
                        // Only PLAYLIST tracks are fetched. A fetch that throws, returns null or
                        // returns an empty list keeps the track itself.
                        entries = PlaylistFetcher.fetch(track);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (entries == null || entries.isEmpty()) {
                    items.add(track);
                } else {
                    items.addAll(entries);
                }
            }
            // Built under the class lock, so a reader that calls sync() sees complete fields.
            synchronized (Playlist.class) {
                result = new Playlist(id);
                result.title = title;
                result.description = description;
                result.subtitle = subtitle;
                result.category = category;
                result.items = items;
                result.trackCount = items.size();
            }
            // A cancel that arrives after the loop still wins: the state stays CANCELLED, and
            // getResult returns null.
            if (!isCancelled()) {
                state = State.FINISHED;
            }
            return this;
        }

        public Playlist getResult() {
            return isCancelled() ? null : result;
        }
    }
}
