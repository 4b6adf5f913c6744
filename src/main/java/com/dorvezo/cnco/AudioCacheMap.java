/*
 * Keeps a bounded, insertion-ordered map from key to CacheItem, plus the cache directory that the
 * items' file names live in. Writers go through entry, which creates a missing item and evicts the
 * oldest ones past the size, deleting their files and telling the delete listener. Status changes
 * also go to the status listener, outside the lock. The map can be merged with another and stored
 * as a JSON object in the app's private files, with load and save working as a pair.
 */
package com.dorvezo.cnco;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's entries by key (the remote URL), oldest first. Past its size the oldest
 * entry is dropped and its file deleted. Shared between the service and its loader, saver and
 * updater threads, so every access is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * With size 0 every new entry is evicted as soon as it is added, so this map stays empty.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /** The cache directory: under the process's temporary directory, the app's cache on Android. */
    private static final String DIRECTORY = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();

    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final int size;
    /**
     * Default insertion order: a key keeps its place when updated, so eviction drops the earliest
     * added key, not the least used one.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    private synchronized CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            evict();
        }
        return item;
    }

    /**
     * Must run under this map's lock; it is called only from entry and mergeFrom, which hold it.
     */
    private void evict() {
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        while (items.size() > size && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            // Entries with no file are dropped quietly; for the rest the file is deleted, and a
            // file that is already gone counts as deleted.
            if (entry.getValue().fileName.length() > 0) {
                File file = new File(DIRECTORY, entry.getValue().fileName);
                boolean deleted = !file.exists() || file.delete();
                // Read once into a local, since the volatile field may change between the test and
                // the call.
                DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onDelete(entry.getKey(), file.getPath(), deleted);
            }
        }
    }

    /** Takes every entry of other, which wins over an entry of the same key here. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            // Copied under other's lock and merged under this one, so the two locks are never held
            // together; the copied values are the same CacheItem objects, now shared by both maps.
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
            // Keys new to this map go to the end, existing keys keep their place but take other's
            // item, then the size is enforced.
            evict();
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        entry(key).state = status;
        // The listener is called after the lock is released, with the status just set.
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.CacheState.NONE : item.state;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public synchronized void setComplete(String key, boolean complete) {
        entry(key).pinned = complete;
    }

    /** The file of the key is completely downloaded. */
    public synchronized boolean isAvailable(String key) {
        CacheItem item = items.get(key);
        // Needs both the complete flag and a file name; an entry with a name that is not marked
        // complete gives false.
        return item != null && item.pinned && item.fileName.length() > 0;
    }

    /** The path of a key's file, or of a file name in the cache directory; "" when neither. */
    public synchronized String getFilePath(String keyOrFileName) {
        CacheItem item = items.get(keyOrFileName);
        // A known key gives its file name; an unknown value with no slash is taken as a file name.
        // For example, b.mp3 gives the directory plus b.mp3, while an unknown http URL or null
        // gives "".
        String name = item != null ? item.fileName
                : keyOrFileName != null && keyOrFileName.indexOf('/') < 0 ? keyOrFileName : "";
        return name.length() == 0 ? "" : new File(DIRECTORY, name).getPath();
    }

    public String getDirectory() {
        return DIRECTORY;
    }

    /** A new path in the cache directory for the key's file, named after the URL's last segment. */
    public String createTempPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The nanoTime prefix in base 36 keeps two downloads with the same name apart.
        return new File(DIRECTORY, Long.toString(System.nanoTime(), 36) + "_" + name).getPath();
    }

    public synchronized void setPath(String key, String path) {
        // Only the file name is stored; getFilePath adds the directory back.
        entry(key).fileName = new File(path).getName();
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Unknown keys get CacheItem.empty() rather than null, and no entry is created.
        return item == null ? CacheItem.empty() : item;
    }

    public synchronized String getSavedFileName(String key) {
        return getItem(key).fileName;
    }

    /** Reads the map from a file in the app's private files. */
    public void load(Context context, String fileName) throws IOException {
        FileInputStream in = context.openFileInput(fileName);
        String text;
        try {
            // The file is read and closed before parsing, so the lock is taken only for the
            // in-memory update.
            text = Playlist.PlaylistFile.readAll(in, "UTF-8");
        } finally {
            in.close();
        }
        try {
            JSONObject json = new JSONObject(text);
            synchronized (this) {
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    JSONObject entry = json.getJSONObject(key);
                    CacheItem item = entry(key);
                    item.fileName = entry.getString("fileName");
                    // An unknown state name makes valueOf throw IllegalArgumentException, which,
                    // like a JSON error, becomes an IOException; entries read before the bad one
                    // stay in the map.
                    item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                    item.pinned = entry.getBoolean("pinned");
                    item.progress = entry.getInt("progress");
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad cache file " + fileName, e);
        }
    }

    /** Writes the map to a file in the app's private files. */
    public void save(Context context, String fileName) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // The JSON is built under the lock and written after the lock is released.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject().put("fileName", item.fileName)
                            .put("state", item.state.name()).put("pinned", item.pinned)
                            .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any earlier content of the file.
        FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
