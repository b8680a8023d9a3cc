package com.lorradex.acc;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache table: the CacheItem of each track, keyed by the track's URL, as kept in one cache file.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean success);
    }

    // Told of every setStatus. May be null.
    public StatusListener statusListener;

    public DeleteCallback deleteCallback;

    // Read by the saver's thread while the service changes it.
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    private CacheItem itemToChange(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    public String getPath(String key) {
        return getItem(key).filePath;
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        itemToChange(key).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        itemToChange(key).downloaded = downloaded;
    }

    public void setProgress(String key, int progress) {
        itemToChange(key).progress = progress;
    }

    public void setPath(String key, String path) {
        itemToChange(key).filePath = path;
    }

    /**
     * @return the folder of the downloaded tracks.
     */
    public String getDirectory() {
        return CachePreferences.cacheDirectory;
    }

    /**
     * @return a path in the folder for the track at the URL, its name made unique by the URL's hash.
     */
    public String createPath(String key) {
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null)).getPath();
    }

    /**
     * Copies the items of other into this table, replacing those of the same keys.
     */
    public void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }

    /**
     * Reads the cache file of the app's files folder.
     * @throws java.io.FileNotFoundException if there is no such file.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.itemToChange(in.readUTF());
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.filePath = in.readUTF();
            }
        } finally {
            in.close();
        }
        return map;
    }

    /**
     * Writes this table into the cache file of the app's files folder.
     */
    void save(Context context, String fileName) throws IOException {
        Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(items);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().state.name());
                out.writeBoolean(entry.getValue().downloaded);
                out.writeUTF(entry.getValue().filePath);
            }
        } finally {
            out.close();
        }
    }
}
