/*
 * Keeps a cache file's entries in a LinkedHashMap in access order, so every get or put moves an
 * entry to the most recent end. Once size passes capacity, removeEldestEntry drops the least
 * recently used entry and deletes its file through FileDeleteTask. The setters create an entry on
 * first use through obtain and then call changed, which reports the new state to statusListener
 * when one is set. write and read store and restore the entries as JSON in that same order, so the
 * recency order survives a save and reload.
 */
package com.mivorio.app400450.sixty.radio;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache file, keyed by serial. Holds at most capacity entries: past that the
 * least recently used entry is dropped and its downloaded file deleted. Every change is reported
 * to statusListener. The loader and saver threads read and write it too, so access is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String serial, String file, boolean success);
    }

    /**
     * A map that holds nothing, for a service that has none yet.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    PlaylistLoader.OnStatusChangeListener statusListener;
    DeleteListener deleteListener;
    private final int capacity;
    /**
     * Access order (the third argument, true) makes lookups count as use: getItem, getFilePath and
     * isCached all move the entry they find, while contains does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after each put. With capacity 3 and a fourth serial added, the entry untouched
            // longest is removed and its file deleted. With capacity 0, as in EMPTY, every new
            // entry is removed at once.
            if (size() <= capacity)
                return false;
            deleteFile(eldest.getKey(), eldest.getValue());
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized CacheItem getItem(String serial) {
        CacheItem item = items.get(serial);
        // A serial with no entry gets CacheItem.empty(), and nothing is added to the map, so
        // reading never creates entries.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The path of the serial's file in the cache directory. A key that is no serial of this map is
     * taken for a file name, so a page can also pass an entry's fileName. An entry without a file
     * gives "".
     */
    public synchronized String getFilePath(String serial) {
        CacheItem item = items.get(serial);
        // For example, a key "dir/track.mp3" that is no serial gives the name "track.mp3". A key
        // ending in '/', or an entry whose fileName is null or empty, gives "".
        String name = item != null ? item.fileName : fileNameOf(serial);
        if (name == null || name.length() == 0)
            return "";
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Where a download of the serial may be written before it becomes the cached file.
     */
    public String getTempPath(String serial) {
        String path = getFilePath(serial);
        // Without a file path the temp path is "" too, never a bare ".tmp".
        return path.length() > 0 ? path + ".tmp" : "";
    }

    /**
     * True while the serial's downloaded file is kept (pinned).
     */
    public synchronized boolean isCached(String serial) {
        CacheItem item = items.get(serial);
        return item != null && item.pinned;
    }

    public synchronized boolean contains(String serial) {
        return items.containsKey(serial);
    }

    public synchronized CacheItem.CacheState getState(String serial) {
        return getItem(serial).state;
    }

    public synchronized void setState(String serial, CacheItem.CacheState state) {
        // obtain creates the entry if it is missing, so setting a state on an unknown serial adds
        // it and may evict the least recently used entry.
        CacheItem item = obtain(serial);
        item.state = state;
        changed(serial, item);
    }

    public synchronized void setProgress(String serial, int progress) {
        CacheItem item = obtain(serial);
        item.progress = progress;
        changed(serial, item);
    }

    public synchronized void setProgressAndState(String serial, int progress, CacheItem.CacheState state) {
        CacheItem item = obtain(serial);
        item.progress = progress;
        item.state = state;
        changed(serial, item);
    }

    public synchronized void setPinned(String serial, boolean pinned) {
        CacheItem item = obtain(serial);
        item.pinned = pinned;
        changed(serial, item);
    }

    /**
     * The app's music folder on external storage, as Context.getExternalFilesDir(DIRECTORY_MUSIC)
     * names it; the app needs no permission to write there.
     */
    public String getDirectory() {
        // Built from the external storage root and the package name without asking a Context, so
        // it needs none; the path is the same for every map.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/" + Environment.DIRECTORY_MUSIC).getPath();
    }

    /**
     * A path in the cache directory named after the last part of the serial's URI, for example
     * "song.mp3" for "http://host/files/song.mp3?x=1".
     */
    public String createFilePath(String serial) {
        String name = serial;
        int query = name.indexOf('?');
        if (query >= 0)
            name = name.substring(0, query);
        return new File(getDirectory(), fileNameOf(name)).getPath();
    }

    /**
     * Only the file's name is kept; getFilePath puts it back in the cache directory.
     */
    public synchronized void setFilePath(String serial, String path) {
        CacheItem item = obtain(serial);
        item.fileName = new File(path).getName();
        changed(serial, item);
    }

    /**
     * Takes in every entry of the other map; on a serial both hold, the other map's entry wins.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            // The other map is copied under its own lock, and that lock is released before this
            // map's lock is taken, so the two monitors are never held together.
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // putAll goes through put, so merged entries become the most recent, and entries
            // beyond capacity are evicted and their files deleted.
            items.putAll(entries);
        }
    }

    /**
     * Writes the entries to the app's file of that name as a JSON array, least recently used first.
     */
    public synchronized void write(Context context, String filename) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // Iterating entrySet does not change the access order, so the array runs from least to
        // most recently used.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("serial", entry.getKey())
                    .put("fileName", item.fileName)
                    .put("state", item.state.name())
                    .put("pinned", item.pinned)
                    .put("progress", item.progress));
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Reads what write wrote to the app's file of that name into a new map without listeners.
     */
    public static AudioCacheMap read(Context context, String filename, int capacity) throws IOException, JSONException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
            String line;
            // Lines are joined without separators, which JSON parsing does not need between
            // tokens.
            while ((line = reader.readLine()) != null)
                text.append(line);
        }
        JSONArray array = new JSONArray(text.toString());
        // Without a delete listener, entries evicted here for exceeding capacity still have their
        // files deleted, and no one is told.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.fileName = object.getString("fileName");
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            item.pinned = object.getBoolean("pinned");
            item.progress = object.getInt("progress");
            // Putting the entries in file order rebuilds the recency order that write saved; a
            // missing key throws JSONException.
            map.items.put(object.getString("serial"), item);
        }
        return map;
    }

    private CacheItem obtain(String serial) {
        CacheItem item = items.get(serial);
        if (item == null) {
            item = new CacheItem();
            // Putting the new entry may evict the least recently used one before the new entry is
            // returned.
            items.put(serial, item);
        }
        return item;
    }

    private void changed(String serial, CacheItem item) {
        if (statusListener != null)
            statusListener.onStatusChanged(serial, item.state);
    }

    /**
     * Deletes the file of a dropped entry, if it has one, and reports the result to deleteListener.
     */
    private void deleteFile(final String serial, CacheItem item) {
        // Nothing is deleted for an entry without a file or whose file is gone, and then
        // deleteListener hears nothing.
        if (item.fileName.length() == 0)
            return;
        final String path = new File(getDirectory(), item.fileName).getPath();
        if (!new File(path).exists())
            return;
        // The deletion runs in FileDeleteTask, and its result reaches deleteListener through the
        // callback after the entry has already left the map.
        new FileDeleteTask(new FileDeleteTask.Callback() {
            @Override
            public void onResult(boolean success) {
                if (deleteListener != null)
                    deleteListener.onDeleteResult(serial, path, success);
            }
        }).execute(path);
    }

    private static String fileNameOf(String path) {
        // Everything after the last '/', or the whole string when there is none.
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
