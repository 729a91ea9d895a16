/*
 * Holds a page's stations as AudioItems with a current index, and moves that index through them
 * either in list order or in a shuffled order kept beside the list. PlaylistExpander builds the
 * list from four parallel station arrays and fetches and expands M3U playlist files along the way.
 * PlaylistLoader writes a playlist to a private JSON file and reads it back. The current index and
 * both modes survive a save and load. The shuffled order does not; it is rebuilt on first use,
 * with the current track first.
 */
package com.mivorio.app400450.sixty.radio;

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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A page's stations, the one being played (the current index, -1 for none) and how playback moves
 * on under the repeat and shuffle modes. A playlist's id is the path it was built from, such as
 * "Shoutcastradio_1594224091_a261cf6f3a/radio_playlist_0"; the same path is its folder under the
 * app's assets, which holds its asset stations. An expansion keeps the id, and so the folder.
 */
public class Playlist {

    /**
     * OFF ends playback when the last track finishes, ONE_TRACK replays a finished track, and
     * ALL_TRACKS starts over after the last one; see next.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * SHUFFLE makes next and previous walk shuffleOrder instead of list order.
     */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Why playback moves to the next track: the user asked for it, or the current track finished.
     */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /**
     * Where a page's playlist comes from: the page's own station arrays.
     */
    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * Also the key isSameAs compares; build sets folder to the same value.
     */
    public String id;
    public String title;
    public String folder;
    public String description;
    public String author;
    public String imageUrl;
    public String album;
    /**
     * Read by next on every call, so a change takes effect at the next advance.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Switching away from SHUFFLE drops shuffleOrder at the next move, so switching back builds a
     * fresh order that starts with the track current at that time.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * The service's playback state when a page last handed this playlist over.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Filled only by PlaylistExpander.build and PlaylistLoader.fromJson; nothing here removes
     * items.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Any value may be stored here. The getters check it against the list, so -1 or an
     * out-of-range value reads as no current item.
     */
    private int currentIndex = -1;
    /**
     * The play order while shuffling, as item indexes. It is made when shuffling starts, with the
     * current track first, and made anew for each round.
     */
    private int[] shuffleOrder;

    /**
     * Package-private: playlists come from PlaylistExpander.build or from a load.
     */
    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Pages call this before they compare their playlist with the service's. A playlist keeps no
     * state shared between playlists, so there is nothing to set up.
     */
    public static void prepare() {
    }

    /**
     * True when a page's stations include a playlist file. Such a file must be fetched and
     * expanded into its entries, which the page leaves to its playlist manager, off the main
     * thread. The files array gives the number of stations.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] trackTypes = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);

        // Stops at the first PLAYLIST station; trackTypes is read at the same positions as files.
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.TrackType.fromName(trackTypes[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /**
     * The item at index, or null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The uri of the item at index (the key the audio cache files it under), or null.
     */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * No range check: a value past the end is kept and simply makes getCurrentItem return null.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // With no current track, -1 is never reported as current, since isValidIndex rejects it.
        return isValidIndex(index) && (index == currentIndex);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The index of the first item that matches item, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The index of the first item with this uri, or -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Objects.equals lets a null uri match an item whose uri is null.
            if (Objects.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist: same id, though maybe another object or another build of it.
     */
    public boolean isSameAs(Playlist other) {
        // Two playlists without ids count as the same, since Objects.equals treats two nulls as
        // equal.
        return (other != null) && Objects.equals(id, other.id);
    }

    /**
     * The very same object.
     */
    public boolean matches(Object other) {
        return this == other;
    }

    /**
     * Moves to the track after the current one, in list order or in the shuffled order, and tells
     * whether there is a track to play. A track that finished under ONE_TRACK is played again.
     * After the last track, a finished one ends playback when repeat is OFF (the index stays);
     * otherwise, and always when the user skips, playback starts over (in a new shuffled order).
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a finished track repeats under ONE_TRACK; a manual skip still moves on. The index
        // is left as it is, so true here means play the same track again.
        if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK)
                && isValidIndex(currentIndex)) {
            return true;
        }
        // An index with no place in play order, such as -1, gives position -1, so the next track
        // is the first one: positionOf(-1) + 1 = 0.
        int position = positionOf(currentIndex) + 1;

        // Example with three items in list order and current index 2: position 3 reaches the size.
        // A finished track under OFF returns false and the index stays 2. A skip, or ALL_TRACKS,
        // gives position 0 and index 0.
        if (position >= items.size()) {
            if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.OFF)) {
                return false;
            }
            position = 0;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Passing -1 puts no track at the front, so the new round is wholly random; the
                // order is replaced before indexAt reads position 0 from it.
                shuffleOrder = shuffled(-1);
            }
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the track before the current one in play order; before the first comes the last.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // No current track gives -1 - 1 = -2, which wraps to the last item, the same as stepping
        // back from the first.
        int position = positionOf(currentIndex) - 1;

        if (position < 0) {
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
    }

    /**
     * The place of index in play order, -1 for an index not in the list.
     */
    private int positionOf(int index) {
        // Calling playOrder first also drops or rebuilds shuffleOrder to fit the mode and the list
        // size.
        int[] order = playOrder();

        if (order == null) {
            // In list order a position is the index itself.
            return isValidIndex(index) ? index : -1;
        }
        for (int position = 0; position < order.length; position++) {
            if (order[position] == index) {
                return position;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        int[] order = playOrder();
        // The position must lie inside the list; next and previous keep it within 0 to size - 1.
        return (order == null) ? position : order[position];
    }

    /**
     * The shuffled order while shuffling, or null for list order.
     */
    private int[] playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            // Dropped so that a later switch to shuffle builds a fresh order led by the track
            // current at that time.
            shuffleOrder = null;
        } else if ((shuffleOrder == null) || (shuffleOrder.length != items.size())) {
            // Rebuilt when the list has grown or shrunk, since the old order would hold stale
            // indexes. The current track is put first, so it gets position 0 and playback
            // continues from it.
            shuffleOrder = shuffled(currentIndex);
        }
        return shuffleOrder;
    }

    /**
     * All item indexes in random order, with first (when it is a valid index) at the front.
     */
    private int[] shuffled(int first) {
        List<Integer> indexes = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        // Collections.shuffle draws from its default random source, so each call gives a new
        // order.
        Collections.shuffle(indexes);
        if (isValidIndex(first)) {
            // Integer.valueOf makes this remove the value first, not the element at position
            // first, which is what List.remove(int) would do.
            indexes.remove(Integer.valueOf(first));
            // Example: a shuffled [1, 2, 0] with first 2 becomes [1, 0] and then [2, 1, 0].
            indexes.add(0, first);
        }
        int[] order = new int[indexes.size()];

        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
        return order;
    }

    /**
     * Builds a playlist from a page's four station arrays. A page sets path (which becomes the
     * playlist's id and folder), its class name, source and modes, and adds the arrays with
     * fromResources. A playlist manager builds the full list with the id and title of the page's
     * playlist, the playlist's details and addTracks. Either way, build makes an item of each
     * station, except that a playlist file is fetched and replaced by its entries.
     */
    public static class PlaylistExpander {
        /**
         * Used as the id, and so the folder, only when the constructor was given no id.
         */
        public String path;
        public String ownerClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String author;
        public String imageUrl;
        public String album;

        /**
         * Null when made with the Context constructor; build then falls back to path.
         */
        private final String id;
        private final String title;
        /**
         * Empty until addTracks is called, so build on a fresh expander makes an empty playlist.
         * The four arrays are read at the same indexes and must be at least as long as files.
         */
        private String[] files = {};
        private String[] titles = {};
        private String[] descriptions = {};
        private String[] trackTypes = {};
        /**
         * Volatile because cancel and the status checks may run on a different thread from build.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
            // The context is not kept. The id and title stay null, so build takes path as the id
            // and leaves the title null.
            this(null, null);
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * The stations, as four parallel arrays: file (URL or asset name), title, description and
         * type name.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            // The arrays are kept, not copied, so changing them before build changes the stations.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * Makes the playlist. It returns null when a playlist file cannot be read, or when the
         * build was cancelled. Fetching a playlist file blocks, so such a list is built off the
         * main thread.
         */
        public Playlist build() {
            started = true;
            // Marked started first, so isPending turns false as soon as build begins.
            Playlist playlist = new Playlist((id != null) ? id : path, title);

            // The folder always equals the id, so asset stations are looked up under the
            // playlist's own path.
            playlist.folder = playlist.id;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.album = album;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            try {
                // Cancelling stops the loop before the next station; stations already added are
                // dropped by the null return below.
                for (int i = 0; (i < files.length) && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(trackTypes[i]);

                    if (type == AudioItem.TrackType.PLAYLIST) {
                        // A playlist file adds all its entries, in its own order, in place of one
                        // item; an empty file adds none.
                        playlist.items.addAll(readEntries(files[i], titles[i], descriptions[i]));
                    } else {
                        playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException e) {
                // One unreadable playlist file discards the whole build rather than giving a
                // partial list.
                e.printStackTrace();
                playlist = null;
            }
            finished = true;
            // Checked again after the loop, so a cancel that arrives during the last fetch also
            // yields null.
            return cancelled ? null : playlist;
        }

        /**
         * Fetches an M3U playlist file and makes an item of each entry, titled by its #EXTINF line
         * or else by the station. An entry whose #EXTINF length is negative, or that has no
         * #EXTINF line, is a live stream; one with a length is a file. Relative entries are taken
         * relative to the playlist file's URL.
         */
        private List<AudioItem> readEntries(String playlistUrl, String stationTitle, String description)
                throws IOException {
            List<AudioItem> entries = new ArrayList<>();
            HttpURLConnection connection = DownloadUtil.openConnection(playlistUrl, null, null, 30000, 60000);

            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String entryTitle = null;
                // An entry with no #EXTINF line counts as a live stream.
                boolean live = true;
                String line;

                // Cancelling stops reading. The entries read so far are returned, but build then
                // returns null.
                while (((line = reader.readLine()) != null) && !cancelled) {
                    line = line.trim();
                    // Example: #EXTINF:-1,Jazz Live gives a live entry titled Jazz Live, and
                    // #EXTINF:215,Song gives a file entry titled Song. #EXTINF:-1 with no comma
                    // keeps the station title.
                    if (line.startsWith("#EXTINF:")) {
                        String info = line.substring("#EXTINF:".length());
                        int comma = info.indexOf(',');

                        live = info.trim().startsWith("-");
                        entryTitle = (comma < 0) ? null : info.substring(comma + 1).trim();
                    } else if ((line.length() > 0) && !line.startsWith("#")) {
                        entries.add(new AudioItem(new URL(new URL(playlistUrl), line).toString(),
                                (entryTitle != null) ? entryTitle : stationTitle, description,
                                live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE));
                        // Reset so that an #EXTINF line describes only the entry that follows it.
                        entryTitle = null;
                        live = true;
                    }
                }
            } finally {
                // Runs after the reader is closed, and also when reading fails.
                connection.disconnect();
            }
            return entries;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // A build cancelled before it started is no longer pending, even though it never ran.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            // True from the start of build until it returns, including when it is cancelled
            // meanwhile.
            return started && !finished;
        }
    }

    /**
     * Saves a playlist as JSON in a file of the app's files, with the time it was saved, and loads
     * it back. Another thread may cancel a load by setting state to CANCELLED.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile so that a CANCELLED set by another thread is seen by load between its steps.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file was saved, in milliseconds since 1970.
         */
        public long timestamp;
        /**
         * Set by the Playlist constructor for saving, or filled by load.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads a file written by save. A missing file throws FileNotFoundException; a file that
         * is not such JSON leaves the loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before loading reads nothing.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                // The whole file is read before it is parsed. openFileInput throws
                // FileNotFoundException for a missing file, which the IOException branch marks
                // failed and rethrows.
                JSONObject file = new JSONObject(readText(context.openFileInput(filename)));

                // A cancel that arrives while the file is read leaves the state CANCELLED and the
                // playlist untouched.
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                timestamp = file.getLong("timestamp");
                playlist = fromJson(file.getJSONObject("playlist"));
                end(LoaderState.FINISHED);
            } catch (JSONException e) {
                e.printStackTrace();
                // Bad content does not throw, so the caller has to check isFailed or getPlaylist.
                end(LoaderState.FAILED);
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * The playlist load read, or the one given to save.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // Taken before writing, so it records when the save started.
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any earlier file of that name, and only this app can read it.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject file = new JSONObject();

                file.put("timestamp", timestamp);
                file.put("playlist", toJson(playlist));
                out.write(file.toString().getBytes(StandardCharsets.UTF_8));
                end(LoaderState.FINISHED);
            } catch (JSONException e) {
                end(LoaderState.FAILED);
                // Wrapped so callers handle a single exception type.
                throw new IOException(e);
            } catch (IOException e) {
                end(LoaderState.FAILED);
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

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * A cancellation set meanwhile stays.
         */
        private void end(LoaderState endState) {
            // Keeps CANCELLED, so whoever set it still sees it after load or save finishes.
            if (state != LoaderState.CANCELLED) {
                state = endState;
            }
        }

        private static String readText(InputStream in) throws IOException {
            try (InputStream input = in) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;

                while ((count = input.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                // Decoded as UTF-8, the charset save writes with.
                return bytes.toString("UTF-8");
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            JSONArray items = new JSONArray();

            // A null field is left out by put and read back as null through optString's default.
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("imageUrl", playlist.imageUrl);
            json.put("album", playlist.album);
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            // Only the current index is saved, not the shuffled order, which playOrder rebuilds
            // with the current track first.
            json.put("currentIndex", playlist.currentIndex);
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();

                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                // Enum names are stored, so renaming a RepeatMode, ShuffleMode or TrackType
                // constant makes older files unreadable by fromJson.
                entry.put("type", item.type.name());
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null));
            // items, repeatMode, shuffleMode, currentIndex and each entry's type are required. A
            // missing one throws JSONException, which load turns into FAILED.
            JSONArray items = json.getJSONArray("items");

            playlist.folder = json.optString("folder", null);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.album = json.optString("album", null);
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            // Restored without a range check; an index past the restored list simply reads as no
            // current item.
            playlist.currentIndex = json.getInt("currentIndex");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                        entry.optString("description", null),
                        AudioItem.TrackType.valueOf(entry.getString("type")));

                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                playlist.items.add(item);
            }
            return playlist;
        }
    }
}
