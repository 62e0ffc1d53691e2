/*
 * Keeps a playlist's items and current index, and moves through them by the shuffle and repeat
 * modes held in PlaylistHeader. PlaylistExpander builds a Playlist from parallel string arrays and
 * fetches .pls or .m3u files over HTTP for "playlist" entries. PlaylistLoader stores a playlist as
 * JSON in the files directory. load reads the header fields by reflection and leaves the items for
 * getPlaylist, while save writes the same shape back. Both nested classes track LoaderState, and a
 * cancel from another thread outlasts any outcome that arrives later.
 */
package com.zalrabex.music90s.radio;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

/**
 * An ordered list of {@link AudioItem}s with a current index, the play modes and the header
 * fields of {@link PlaylistHeader}.
 */
public class Playlist extends PlaylistHeader {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}
    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}
    public enum PlaylistSource {AUTOMATIC}
    public enum ExpandMode {AUTOMATIC}
    /** MANUAL: the user asked for it; AUTOMATIC: the previous track ended. */
    public enum AdvanceReason {MANUAL, AUTOMATIC}

    private static final Random random = new Random();

    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means there is no current item, and getCurrentItem then returns null. setCurrentIndex
     * stores any value unchecked, so readers go through isValidIndex.
     */
    private int index = -1;

    /**
     * The constructor is package-private, so code outside this package gets playlists from
     * PlaylistExpander.build, PlaylistLoader or copy.
     */
    Playlist() {
    }

    /** The playlist's repeat mode, or OFF when there is no playlist. */
    public static RepeatMode repeatModeOf(Playlist playlist) {
        return (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
    }

    public int size() {
        return items.size();
    }

    /** The item at the position, or null if there is none. */
    public AudioItem getItem(int position) {
        return isValidIndex(position) ? items.get(position) : null;
    }

    public boolean isValidIndex(int position) {
        return position >= 0 && position < items.size();
    }

    public int getCurrentIndex() {
        return index;
    }

    public void setCurrentIndex(int index) {
        this.index = index;
    }

    public boolean isCurrentIndex(int position) {
        return position == index && isValidIndex(position);
    }

    public AudioItem getCurrentItem() {
        return getItem(index);
    }

    /**
     * Moves to the next item as the modes say. Returns false, leaving the index alone, when an
     * automatic advance runs off the end with repeat OFF (or the list is empty).
     */
    public boolean next(AdvanceReason reason) {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        // Repeat ONE_TRACK keeps the same index only when the track ended by itself. A manual skip
        // falls through and moves on.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(index)) {
            return true;
        }
        // Shuffle ignores the repeat mode, so a shuffled list never runs off its end.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return shuffle(n);
        }
        if (index + 1 < n) {
            // Math.max covers indexes below -1: from -5 the next index is 0 rather than -4.
            index = Math.max(index + 1, 0);
        } else if (reason == AdvanceReason.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
            return false;
        } else {
            index = 0;
        }
        return true;
    }

    /** Moves to the previous item (a random one when shuffling), wrapping round at the start. */
    public boolean previous() {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return shuffle(n);
        }
        // Steps back from a valid index. From 0, from a negative index or from one past the end it
        // wraps to the last item; for example, 0 with 4 items gives 3.
        index = index > 0 && index <= n ? index - 1 : n - 1;
        return true;
    }

    /** A random index, other than the current one when there is a choice. */
    private boolean shuffle(int n) {
        int r = random.nextInt(n);
        // If the draw hits the current index, the following one is taken instead: with n=4, index
        // 3 and r=3 the result is 0. A one-item list always gets 0.
        index = n > 1 && r == index ? (r + 1) % n : r;
        return true;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        // TextUtils.equals treats two nulls as equal, so a null uri finds the first item whose uri
        // is null.
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        return indexOfUri(uri);
    }

    public String getUri(int position) {
        return isValidIndex(position) ? items.get(position).uri : null;
    }

    /** The same object, or a playlist with the same id and the same items. */
    public boolean matches(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist p = (Playlist) o;
        // Ids compare with TextUtils.equals, so two playlists that both have null ids match when
        // their items do.
        if (!TextUtils.equals(id, p.id) || p.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(p.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** A playlist with the same id. */
    public boolean isSameAs(Playlist p) {
        // Unlike matches, a null id never equals another playlist's id, not even a null one; only
        // the same object matches then.
        return p == this || (p != null && id != null && id.equals(p.id));
    }

    public Playlist copy() {
        Playlist p = new Playlist();
        copyHeaderTo(p);
        // The copy gets its own list but holds the same AudioItem objects, so a change to an item
        // shows in both playlists.
        p.items.addAll(items);
        p.index = index;
        p.playerState = playerState;
        return p;
    }

    /** Does nothing; the stations call it before comparing playlists. */
    public static void prepare() {
    }

    /** True if some entry of the track types array is a remote playlist ("playlist") to expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (AudioItem.Type.parse(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the whole stream into memory, decodes it as UTF-8, and closes the stream even when a
     * read throws.
     */
    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** Builds a Playlist from the station's track arrays, fetching remote playlists on the way. */
    public static class PlaylistExpander extends PlaylistHeader {

        public String path, ownerClassName;
        public ExpandMode expandMode;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Guards the expander across threads. add works only from PENDING, and after cancel any
         * later add does nothing and build returns null.
         */
        private final AtomicReference<PlaylistLoader.LoaderState> state =
                new AtomicReference<>(PlaylistLoader.LoaderState.PENDING);

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the four resource arrays as they are, without network access. */
        public PlaylistExpander addTracks(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            return add(res.getStringArray(files), res.getStringArray(titles), res.getStringArray(descriptions),
                    res.getStringArray(types), false);
        }

        /**
         * Adds one item per entry, except that a "playlist" entry is fetched over HTTP and replaced
         * by one live stream per stream URL in it. A failed fetch makes build() return null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            return add(files, titles, descriptions, types, true);
        }

        private PlaylistExpander add(String[] files, String[] titles, String[] descriptions, String[] types,
                                     boolean expand) {
            // Claims the expander for this call. A second add running at the same time returns
            // without adding, as does any add after a failure, a cancel or a build.
            if (!state.compareAndSet(PlaylistLoader.LoaderState.PENDING, PlaylistLoader.LoaderState.RUNNING)) {
                return this;
            }
            try {
                // Cancel is checked between entries, so a cancel during a fetch takes effect once
                // that fetch ends.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    // at returns null for missing entries, so the titles, descriptions and types
                    // arrays may be shorter than files, or null.
                    String title = at(titles, i), description = at(descriptions, i);
                    AudioItem.Type type = AudioItem.Type.parse(at(types, i));
                    if (expand && type == AudioItem.Type.PLAYLIST) {
                        for (String[] stream : fetch(files[i])) {
                            // A stream's own title wins; otherwise the entry's title is used.
                            // Every fetched stream becomes a live stream.
                            items.add(new AudioItem(stream[0], stream[1] != null ? stream[1] : title, description,
                                    AudioItem.Type.LIVE_STREAM));
                        }
                    } else {
                        items.add(new AudioItem(files[i], title, description, type));
                    }
                }
                // The state goes back to PENDING so that further add calls can append. If cancel
                // happened meanwhile, the compareAndSet fails and CANCELLED stays.
                state.compareAndSet(PlaylistLoader.LoaderState.RUNNING, PlaylistLoader.LoaderState.PENDING);
            } catch (IOException e) {
                e.printStackTrace();
                // A fetch failure ends the loop. Items added before it stay in the list, but build
                // will return null.
                state.compareAndSet(PlaylistLoader.LoaderState.RUNNING, PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        private static String at(String[] array, int i) {
            return array != null && i < array.length ? array[i] : null;
        }

        /** Fetches a .pls or .m3u playlist and returns its streams as {url, title or null}. */
        private static List<String[]> fetch(String url) throws IOException {
            URL u = new URL(url);
            HttpURLConnection connection;
            // Follows at most five redirects by hand. On a sixth 3xx response the status is not
            // 200, so the method throws.
            for (int hops = 0; ; hops++) {
                connection = (HttpURLConnection) u.openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                if (code / 100 == 3 && location != null && hops < 5) { // also across http/https
                    connection.disconnect();
                    u = new URL(u, location);
                } else if (code != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException("HTTP " + code + " for " + url);
                } else {
                    break;
                }
            }
            String body;
            try {
                body = readText(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
            // Keyed by the number after File or Title in order of first appearance, so a Title2=
            // line that comes before File2= still pairs with it.
            Map<String, String[]> pls = new LinkedHashMap<>(); // FileN= and TitleN= by N
            List<String[]> m3u = new ArrayList<>();
            for (String line : body.split("\r\n|\r|\n")) {
                line = line.trim();
                String lower = line.toLowerCase(Locale.ROOT);
                // Matching uses the lowercased copy, but the value is cut from the original line
                // so that it keeps its case.
                if (lower.matches("(file|title)\\d+=.*")) {
                    boolean file = lower.startsWith("file");
                    int eq = line.indexOf('=');
                    // The number starts after "file" (4 characters) or "title" (5) and ends at the
                    // first '='; for example, "File12=x" gives "12".
                    String n = lower.substring(file ? 4 : 5, eq);
                    String[] entry = pls.get(n);
                    if (entry == null) {
                        pls.put(n, entry = new String[2]);
                    }
                    entry[file ? 0 : 1] = line.substring(eq + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    m3u.add(new String[] {line, null});
                }
            }
            List<String[]> streams = new ArrayList<>();
            // pls entries win if any were seen. An entry that has only a Title and no File is
            // skipped below.
            Collection<String[]> entries = pls.isEmpty() ? m3u : pls.values();
            for (String[] entry : entries) {
                if (!TextUtils.isEmpty(entry[0])) {
                    // Relative entries resolve against the final URL after redirects, not the URL
                    // first asked for. Empty titles become null.
                    streams.add(new String[] {new URL(u, entry[0]).toString(), TextUtils.isEmpty(entry[1]) ? null : entry[1]});
                }
            }
            // An empty result counts as a failed fetch, so build returns null rather than a
            // playlist that lacks those streams.
            if (streams.isEmpty()) {
                throw new IOException("No streams in " + url);
            }
            return streams;
        }

        /**
         * The playlist, or null if a fetch failed or the expander was cancelled. folder defaults to
         * path, then name, then id; id to path, then name.
         */
        public Playlist build() {
            PlaylistLoader.LoaderState s = state.get();
            if (s == PlaylistLoader.LoaderState.FAILED || s == PlaylistLoader.LoaderState.CANCELLED) {
                return null;
            }
            // After the first build the state is DONE, so later add calls do nothing. build itself
            // can be called again and returns a new Playlist with the same items.
            state.compareAndSet(PlaylistLoader.LoaderState.PENDING, PlaylistLoader.LoaderState.DONE);
            Playlist p = new Playlist();
            copyHeaderTo(p);
            if (p.folder == null) {
                // For example, with only name "Rock" set, both folder and id become "Rock". With
                // only id set, folder copies the id.
                p.folder = path != null ? path : name != null ? name : id;
            }
            if (p.id == null) {
                p.id = path != null ? path : name;
            }
            p.items.addAll(items);
            return p;
        }

        public void cancel() {
            // Set unconditionally, so it replaces any state, including DONE and FAILED.
            state.set(PlaylistLoader.LoaderState.CANCELLED);
        }

        public boolean isCancelled() {
            return state.get() == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state.get() == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state.get() == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files directory: the header fields, the
     * save time "timestamp" (ms) and the "items".
     */
    public static class PlaylistLoader {

        public enum LoaderState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * Item keys in the same order as the values array built in save; the two must change
         * together.
         */
        private static final String[] ITEM_KEYS = {"uri", "title", "description", "artist", "album", "year", "type"};

        /**
         * Milliseconds since the epoch at which the file was saved, set by both load and save.
         */
        public long timestamp;
        /**
         * volatile so that a cancel set on another thread is seen by the first check in load and
         * by finish.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        private Playlist playlist;
        /**
         * Raw items kept from load until the first getPlaylist turns them into AudioItems.
         */
        private JSONArray items;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the header and timestamp; the items follow in getPlaylist. Throws
         * FileNotFoundException when there is no file and IOException when it cannot be read.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before load starts does nothing and keeps its playlist as it was.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                JSONObject json = new JSONObject(readText(new FileInputStream(new File(context.getFilesDir(), filename))));
                // getLong throws JSONException when "timestamp" is missing, so such a file counts
                // as bad.
                timestamp = json.getLong("timestamp");
                Playlist p = new Playlist();
                // Only the fields present in the JSON are set. Each value is read as a string and,
                // for an enum field, converted by name, so an unknown name throws
                // IllegalArgumentException and the file counts as bad.
                for (Field f : fields()) {
                    if (json.has(f.getName())) {
                        String value = json.getString(f.getName());
                        f.set(p, f.getType() == String.class ? value : Enum.valueOf((Class) f.getType(), value));
                    }
                }
                // optJSONArray gives null when "items" is absent, and getPlaylist then returns the
                // header with no items.
                items = json.optJSONArray("items");
                // playlist is replaced only after every field parsed, so a failed load keeps the
                // previous one.
                playlist = p;
                finish(LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException | IllegalAccessException e) {
                finish(LoaderState.FAILED);
                throw new IOException("Bad playlist file " + filename, e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        /** The loaded playlist with its items, or the playlist given to the constructor. */
        public Playlist getPlaylist(Context context) {
            if (playlist != null && items != null) {
                // Missing keys become null through optString's fallback, and an entry that is not
                // an object is skipped.
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.optJSONObject(i);
                    if (o != null) {
                        AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                                o.optString("description", null), AudioItem.Type.parse(o.optString("type", null)));
                        item.artist = o.optString("artist", null);
                        item.album = o.optString("album", null);
                        item.year = o.optString("year", null);
                        playlist.items.add(item);
                    }
                }
                // Cleared so that a second call does not append the same items again.
                items = null;
            }
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                for (Field f : fields()) {
                    Object value = f.get(playlist);
                    // Enums are stored by name so that load can convert them back. org.json's put
                    // removes the key when the value is null, so unset fields are left out and
                    // load skips them.
                    json.put(f.getName(), value instanceof Enum ? ((Enum<?>) value).name() : value);
                }
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    Object[] values = {item.uri, item.title, item.description, item.artist, item.album, item.year,
                            item.type == null ? null : item.type.name()};
                    JSONObject o = new JSONObject();
                    for (int k = 0; k < ITEM_KEYS.length; k++) {
                        o.put(ITEM_KEYS[k], values[k]);
                    }
                    array.put(o);
                }
                json.put("items", array);
                OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename));
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                finish(LoaderState.DONE);
            } catch (JSONException | IllegalAccessException e) {
                finish(LoaderState.FAILED);
                throw new IOException("Cannot write playlist file " + filename, e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        /** Records the outcome unless the manager cancelled meanwhile. */
        private void finish(LoaderState outcome) {
            // A cancel that arrives while load or save runs is kept, and the outcome is dropped.
            if (state != LoaderState.CANCELLED) {
                state = outcome;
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
