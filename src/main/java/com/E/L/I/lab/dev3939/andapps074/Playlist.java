/*
 * Holds a list of AudioItems with a current index and shuffle and repeat modes. advance and
 * previous move through play positions: positionOf and indexAt map between track index and
 * position, using a shuffle order that is drawn lazily. Two nested classes create playlists.
 * PlaylistExpander builds one from resource arrays and can fetch .m3u and .pls files over HTTP on
 * the calling thread, cancellable from another thread. PlaylistLoader saves and reads a playlist
 * as JSON in app-private files through toJson and fromJson. Both keep a state in which finish
 * never overwrites CANCELLED.
 */
package com.E.L.I.lab.dev3939.andapps074;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of a screen, with its current track and its shuffle and repeat modes. The tracks
 * keep the order of the screen's resource arrays; in SHUFFLE mode next and previous follow a
 * shuffled order instead.
 * <p>
 * A playlist is expandable when one of its tracks is a remote playlist file (.m3u or .pls):
 * expanding fetches each such file and puts the tracks it lists in its place.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** OFF stops after the last track, ONE_TRACK repeats the current one, ALL_TRACKS wraps. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the current track moves on: the listener asked, or the track played to its end. */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    public enum PlaylistLoadMode { AUTOMATIC }

    /**
     * Drives isSameAs: two playlists with equal non-null ids count as the same.
     */
    public String id;
    public String title;
    /** asset folder that asset tracks are read from; none when null or empty */
    public String folder;
    public String description;
    public String author;
    public String category;
    public String comment;
    public PlaylistLoadMode loadMode;
    /**
     * Assigned directly; switching to SHUFFLE draws an order lazily on the next move.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** class name of the screen that plays this playlist */
    public String className;
    /** AudioService's state while it plays this playlist; the screens save it with their own state */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Kept in resource-array order; in the code shown, only PlaylistExpander.build and fromJson
     * add to it.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * setCurrentIndex stores any value unchecked, so readers go through isValidIndex before using
     * it.
     */
    private int currentIndex = -1;
    /** play order in SHUFFLE mode: track indexes; null until shuffled */
    private int[] order;

    Playlist() {
    }

    /**
     * @return true if a track of the arrays must be expanded (fetched) before it can be played
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayId);
        String[] files = res.getStringArray(filesArrayId);
        for (int i = 0; i < files.length; ++i) {
            if (needsExpanding(files[i], AudioItem.TrackType.fromString(at(types, i)))) {
                return true;
            }
        }
        return false;
    }

    private static boolean needsExpanding(String file, AudioItem.TrackType type) {
        if (file == null || type == AudioItem.TrackType.ASSET) {
            return false;
        }
        String path = file.toLowerCase(Locale.US);
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path.endsWith(".m3u") || path.endsWith(".pls");
    }

    /**
     * Returns null for a missing or shorter array, so the title, description and type arrays may
     * be shorter than files.
     */
    private static String at(String[] values, int i) {
        return values != null && i < values.length ? values[i] : null;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Gives null rather than throwing for any out-of-range index, -1 included.
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** @return the uri of the track at index; null if there is none */
    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** @return the index of the current track; -1 if there is none */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentTrack(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    /** @return the index of this very item; -1 if it is not in the playlist */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** @return the index of the first track with this uri; -1 if there is none */
    public int indexOfUri(String uri) {
        // Linear scan; tracks with a null uri are skipped, and a null argument matches nothing.
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. At the end, ALL_TRACKS wraps to the first track and
     * the other modes stay; a track that ended stays current in ONE_TRACK mode.
     * @return true if there is a track to play next
     */
    public boolean advance(AdvanceReason reason) {
        // An empty list has nothing to move to, and no play order to consult.
        if (items.isEmpty()) {
            return false;
        }
        // Repeat-one holds the track only for END_OF_TRACK; a MANUAL advance moves on as in the
        // other modes, and with no valid current track this step falls through to start the order.
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track positionOf gives -1, so position 0 picks the first track in play
        // order. Example, SEQUENTIAL with 3 tracks and current 2: position 3 >= 3, so OFF returns
        // false and keeps index 2, while ALL_TRACKS moves to index 0.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        // Maps the position back to a track index: through the shuffled order in SHUFFLE mode,
        // otherwise unchanged.
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first, ALL_TRACKS wraps to the last
     * track and the other modes stay.
     * @return true if the current track changed
     */
    public boolean previous() {
        // With no current track positionOf gives -1, so position -2 counts as before the first,
        // and only ALL_TRACKS then jumps to the last position.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            // The empty check stops position from becoming -1, which indexAt would otherwise use
            // as an index.
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Draws a new play order for SHUFFLE mode that starts with the current track. */
    public void shuffle() {
        // Always covers all current items; calling it in SEQUENTIAL mode only prepares the order
        // used once SHUFFLE is set.
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); ++i) {
            indexes.add(i);
        }
        Collections.shuffle(indexes);
        if (isValidIndex(currentIndex)) {
            // remove(Integer) removes by value, not by position. Example: drawn [1,2,0] with
            // current 2 becomes [1,0], then [2,1,0].
            indexes.remove(Integer.valueOf(currentIndex));
            indexes.add(0, currentIndex);
        }
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; ++i) {
            order[i] = indexes.get(i);
        }
    }

    private int[] playOrder() {
        // Redrawn when none exists or the track count has changed, so the order never points past
        // the list; a redraw puts the current track first.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order;
    }

    private int positionOf(int index) {
        // Outside SHUFFLE a position equals its index; any negative index becomes -1, so the
        // callers' +1 and -1 arithmetic starts just before the first track.
        if (shuffleMode != ShuffleMode.SHUFFLE || !isValidIndex(index)) {
            return index < 0 ? -1 : index;
        }
        int[] playOrder = playOrder();
        for (int i = 0; i < playOrder.length; ++i) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        // Reached only if the order does not hold the index; callers then treat it like no current
        // track.
        return -1;
    }

    private int indexAt(int position) {
        // position must already be within 0..size-1; advance and previous wrap or stop before
        // calling.
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder()[position] : position;
    }

    /** @return true if the other playlist has the same id (it is the same screen's playlist) */
    public boolean isSameAs(Playlist other) {
        // Identity counts even without ids; two distinct playlists that both have a null id are
        // never the same.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** @return true if the other is the same playlist with the same tracks in the same order */
    public boolean isEqualTo(Object other) {
        // This is not equals(Object), so collections and List.indexOf do not use it.
        return other instanceof Playlist && isSameAs((Playlist) other) && hasSameTracks((Playlist) other);
    }

    /** @return true if the other playlist has the same tracks and plays them in the same order */
    public boolean hasSameOrder(Playlist other) {
        // The orders are compared as drawn: two playlists that never shuffled (both null) match,
        // but a drawn order on one side and null on the other does not, even in SEQUENTIAL mode.
        return other == this || (other != null && hasSameTracks(other) && Arrays.equals(order, other.order));
    }

    /**
     * Compares track by track with AudioItem.areSame, so the same tracks in another order count as
     * different.
     */
    private boolean hasSameTracks(Playlist other) {
        if (other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); ++i) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // org.json's put with a null value removes the key, so null fields are left out of the
        // file and fromJson reads them back as null. The shuffle order is not written, so a loaded
        // playlist draws a new one when it first needs it.
        json.put("id", id).put("title", title).put("description", description).put("author", author)
                .put("category", category).put("comment", comment).put("className", className)
                .put("loadMode", loadMode == null ? null : loadMode.name())
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("currentIndex", currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            // item.type must not be null here, since name() is called on it.
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist)
                    .put("album", item.album).put("year", item.year).put("type", item.type.name()));
        }
        return json.put("tracks", tracks);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        // optString with a null fallback turns an absent key into null, matching how toJson leaves
        // out null fields.
        playlist.id = json.optString("id", null);
        playlist.title = json.optString("title", null);
        playlist.description = json.optString("description", null);
        playlist.author = json.optString("author", null);
        playlist.category = json.optString("category", null);
        playlist.comment = json.optString("comment", null);
        playlist.className = json.optString("className", null);
        // loadMode may be absent because toJson leaves out a null one. The modes, currentIndex and
        // tracks are required: a missing key throws JSONException, and an unknown enum name throws
        // IllegalArgumentException; PlaylistLoader.load reports both as IOException.
        if (json.has("loadMode")) {
            playlist.loadMode = PlaylistLoadMode.valueOf(json.getString("loadMode"));
        }
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        // Restored as written, without checking it against the track count.
        playlist.currentIndex = json.getInt("currentIndex");
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); ++i) {
            JSONObject track = tracks.getJSONObject(i);
            // uri and type are required for every track; artist, album and year are set
            // afterwards, since this constructor does not take them.
            AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                    track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            playlist.items.add(item);
        }
        return playlist;
    }

    /**
     * Builds a playlist: at once from a screen's resource arrays (loadResources), or on a worker
     * thread by expanding the arrays' remote playlist files (expand), which can be cancelled.
     */
    public static class PlaylistExpander {
        /**
         * PENDING until expand runs. Once cancel sets CANCELLED, start and finish leave it as it
         * is.
         */
        private enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Copied unchanged into the playlist that build makes, so set them before calling build.
         */
        public String id;
        public String title;
        public String description;
        public String author;
        public String category;
        public String comment;
        public PlaylistLoadMode loadMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;

        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * volatile so that a cancel on another thread is seen by the expanding loop; changes that
         * must not overwrite CANCELLED go through the synchronized start and finish.
         */
        private volatile State state = State.PENDING;
        /**
         * The connection of the fetch under way, published so that cancel can disconnect it; null
         * between fetches.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the arrays' tracks as they are, without fetching anything. */
        public PlaylistExpander loadResources(Context context, int filesArrayId, int titlesArrayId,
                int descriptionsArrayId, int typesArrayId) {
            // Neither reads nor changes state, and fetches nothing: a remote playlist file stays
            // one track. The files array sets the count; the other arrays line up with it by
            // index.
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesArrayId);
            String[] titles = res.getStringArray(titlesArrayId);
            String[] descriptions = res.getStringArray(descriptionsArrayId);
            String[] types = res.getStringArray(typesArrayId);
            for (int i = 0; i < files.length; ++i) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.TrackType.fromString(at(types, i))));
            }
            return this;
        }

        /**
         * Adds the tracks, replacing each remote playlist file by the tracks it lists (fetched
         * over HTTP, so not on the main thread). A failed fetch fails the expansion.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel before this call makes expand do nothing, and the tracks stay as they were.
            if (!start()) {
                return this;
            }
            try {
                // Cancellation is checked between array entries. Tracks already added stay, so
                // build after a cancel returns a partial playlist.
                for (int i = 0; i < files.length && state != State.CANCELLED; ++i) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromString(at(types, i));
                    // Every uri that a playlist file lists takes that entry's title, description
                    // and type. Example: an entry 'x.m3u' that lists three streams adds three
                    // tracks with the same title.
                    List<String> uris = needsExpanding(files[i], type)
                            ? fetchPlaylist(files[i]) : Collections.singletonList(files[i]);
                    for (String uri : uris) {
                        tracks.add(new AudioItem(uri, at(titles, i), at(descriptions, i), type));
                    }
                }
                finish(State.FINISHED);
            }
            // A fetch that cancel() disconnects from another thread may fail with either.
            catch (IOException | RuntimeException e) {
                // After a cancel the failure is expected, so only failures of a live expansion are
                // printed; finish then keeps CANCELLED rather than FAILED, so build still returns
                // what was collected.
                if (!isCancelled()) {
                    e.printStackTrace();
                }
                finish(State.FAILED);
            }
            return this;
        }

        /**
         * synchronized with cancel, so a cancel cannot slip between the check and the set.
         */
        private synchronized boolean start() {
            if (state != State.CANCELLED) {
                state = State.RUNNING;
            }
            return state == State.RUNNING;
        }

        private synchronized void finish(State end) {
            if (state != State.CANCELLED) {
                state = end;
            }
        }

        /** @return the uris an .m3u or .pls file lists, relative ones resolved against its url */
        private List<String> fetchPlaylist(String url) throws IOException {
            List<String> uris = new ArrayList<>();
            // The format is chosen by extension with the query cut off: '...list.PLS?x=1' parses
            // as .pls, and anything else as .m3u.
            boolean pls = url.toLowerCase(Locale.US).split("\\?")[0].endsWith(".pls");
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Published before the cancel check below: a cancel that came earlier is caught by
            // that check, and a later one disconnects c, so a fetch cannot miss a cancel.
            connection = c;
            try {
                // 30 s to connect and 60 s between reads, in milliseconds.
                c.setConnectTimeout(30000);
                c.setReadTimeout(60000);
                if (state == State.CANCELLED) {
                    return uris;
                }
                // getInputStream sends the request and throws on a failed connection or an error
                // status, which fails the whole expansion. The body is read as UTF-8 whatever the
                // server declares.
                BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    line = line.trim();
                    if (pls && line.toLowerCase(Locale.US).startsWith("file") && line.indexOf('=') > 0) {
                        uris.add(new URL(c.getURL(), line.substring(line.indexOf('=') + 1).trim()).toString());
                    }
                    else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                        uris.add(new URL(c.getURL(), line).toString());
                    }
                }
            }
            finally {
                // Cleared before disconnecting, so a later cancel no longer touches this
                // connection.
                connection = null;
                c.disconnect();
            }
            return uris;
        }

        /** @return the playlist built so far; null if the expansion failed */
        public Playlist build() {
            // Only FAILED yields null; PENDING, RUNNING, FINISHED and CANCELLED all build from the
            // tracks collected so far.
            if (state == State.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.comment = comment;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.className = className;
            // Copies the track references; tracks the expander adds afterwards do not reach this
            // playlist.
            playlist.items.addAll(tracks);
            // The first track starts as current, and an empty playlist has none.
            playlist.currentIndex = tracks.isEmpty() ? -1 : 0;
            return playlist;
        }

        /** Stops an expansion, aborting a fetch under way. */
        public synchronized void cancel() {
            state = State.CANCELLED;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's files folder. The file
     * keeps the time it was written, which a load reports as timestamp.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to drop a load under way. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** when the loaded playlist was saved, in milliseconds since the epoch */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException if the file does not exist
         * @throws IOException if it cannot be read or is not a saved playlist
         */
        public void load(Context context, String filename) throws IOException {
            // A load cancelled before it starts does nothing and throws nothing, and getPlaylist
            // returns whatever was set before.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            // Reads from the app's private files folder; a missing file throws
            // FileNotFoundException, which is caught below, marked FAILED and thrown again.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The cancel flag is polled between 8 KB blocks, so a cancel stops reading at the
                // next block.
                for (int n = in.read(buffer); n >= 0 && state != LoaderState.CANCELLED; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                // Returns without parsing, so playlist and timestamp keep their previous values
                // and the state stays CANCELLED.
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                // The whole file is decoded as one UTF-8 string, the encoding that save writes.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                playlist = fromJson(json);
                timestamp = json.getLong("timestamp");
                finish(LoaderState.FINISHED);
            }
            catch (JSONException | IllegalArgumentException e) {
                finish(LoaderState.FAILED);
                throw new IOException("not a saved playlist: " + filename, e);
            }
            catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        private synchronized void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        /** @return the playlist loaded, or the one given to save */
        public Playlist getPlaylist(Context context) {
            // context is not used.
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any file of that name, and the file is readable only by this
            // app.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // Taken at write time and stored in the file, so a later load reports when this
                // save ran.
                timestamp = System.currentTimeMillis();
                // Requires a playlist, given to the PlaylistLoader(Playlist) constructor or set by
                // an earlier load.
                out.write(playlist.toJson().put("timestamp", timestamp).toString().getBytes("UTF-8"));
                finish(LoaderState.FINISHED);
            }
            catch (JSONException e) {
                finish(LoaderState.FAILED);
                // Wrapped so that callers handle a single exception type.
                throw new IOException(e);
            }
            catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
