package com.renrilin.bestguitarsong;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps each source URI the cache manages to its CacheItem. Setting any value of a URI makes it
 * managed. The items' files live in getDirectory().
 */
public class AudioCacheMap {

    public interface FileDeleteCallback {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /** A map that stands for "no map"; nothing is put in it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public volatile FileDeleteCallback deleteCallback;
    /** Told of each status change. */
    public volatile AudioCacheOperations.StatusListener statusListener;

    final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(FileDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public boolean isManaged(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * The URI's item, or CacheItem.empty() for a URI the map does not manage.
     */
    public CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        if (item.status != status) {
            item.status = status;

            AudioCacheOperations.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setFilename(String key, String filename) {
        item(key).filename = filename;
    }

    /**
     * The full path of the URI's file, or "" when it has no file name.
     */
    public String getPath(String key) {
        String filename = getItem(key).filename;
        return (filename == null || filename.length() == 0) ? "" : new File(getDirectory(), filename).getAbsolutePath();
    }

    /**
     * The folder that holds the cached files, in the application's files folder.
     */
    public String getDirectory() {
        return new File(AppContext.get().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * A file name that is the same for the same URI and differs between URIs, keeping the URI's
     * file extension.
     */
    public String createFilename(String uri) {
        String name = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        return (extension == null || extension.length() == 0) ? name : name + "." + extension;
    }

    /**
     * Puts every item of the other map into this one; for a URI both manage, the other's item
     * replaces this one's.
     */
    public void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }

    private CacheItem item(String key) {
        synchronized (items) {
            CacheItem item = items.get(key);
            if (item == null) {
                item = new CacheItem();
                items.put(key, item);
            }
            return item;
        }
    }
}
