package com.mivorio.dev641680.app1045015;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: cache items by audio URI, least recently used first, at most maxItems of
 * them. An item pushed out takes its file with it. The index is serialized whole (AudioCacheSaver,
 * AudioCacheLoader), together with the folder its files are in. Every method locks the map, and so
 * does serialization, so a save writes a consistent snapshot.
 */
public class AudioCacheMap implements Serializable {

    private static final long serialVersionUID = 1L;

    public interface RemovalListener {
        void onFileRemoved(String key, String path, boolean successful);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // Listeners belong to the running service; it sets them again after every load.
    transient RemovalListener removalListener;
    transient CacheStatusNotifier.StatusListener statusListener;

    private final int maxItems;
    private final String cacheDir;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxItems, RemovalListener removalListener) {
        this.maxItems = maxItems;
        this.removalListener = removalListener;
        // The app's own folder on external storage, which needs no permission from API 19 on.
        cacheDir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getAbsolutePath();
    }

    public String getCacheDir() {
        return cacheDir;
    }

    // The file a download of key goes to: the URI's file name, behind the URI's hash so that
    // equal names from different URIs do not meet.
    public String createPath(String key) {
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(cacheDir, name).getAbsolutePath();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.emptyItem();
    }

    // True when the item's file is marked as fully downloaded, whether or not a path is set.
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.saved;
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public synchronized String getTimestamp(String key) {
        CacheItem item = items.get(key);
        return item != null ? String.valueOf(item.timestamp) : "";
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        CacheItem item = item(key);
        item.state = state;
        changed(key, item);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = item(key);
        item.saved = downloaded;
        changed(key, item);
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = item(key);
        item.path = path;
        changed(key, item);
    }

    public synchronized void setSize(String key, int size) {
        CacheItem item = item(key);
        item.size = size;
        changed(key, item);
    }

    public synchronized void setSizeAndState(String key, int size, CacheItem.CacheState state) {
        CacheItem item = item(key);
        item.size = size;
        item.state = state;
        changed(key, item);
    }

    // Puts the items of other, which are newer, over those of this map.
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> newer;
        synchronized (other) {
            newer = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(newer);
            trim();
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        item.timestamp = System.currentTimeMillis();
        if (statusListener != null)
            statusListener.onStatusChanged(key, item.state);
    }

    // Drops the least recently used items beyond maxItems, and their files.
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > maxItems && it.hasNext()) {
            Map.Entry<String, CacheItem> eldest = it.next();
            it.remove();
            String path = eldest.getValue().path;
            if (path != null && path.length() > 0) {
                File file = new File(path);
                boolean removed = !file.exists() || file.delete();
                if (removalListener != null)
                    removalListener.onFileRemoved(eldest.getKey(), path, removed);
            }
        }
    }

    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
}
