package com.renrilin.bestguitarsong;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache.
 */
public interface AudioCacheOperations {

    /**
     * Told when an item's status changes.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean queueDownload(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    void cancelDownload(String fromUri);

    boolean deleteItem(String key);

    void changeFile(String filename);

    void startMergeAndDelete(String filename);

    CacheItem getCacheItem(String key);

    boolean isManaged(String key);

    boolean isCachedItem(String key);

    String getCachePath(String key);
}
