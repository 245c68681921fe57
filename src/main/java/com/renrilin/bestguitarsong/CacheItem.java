package com.renrilin.bestguitarsong;

/**
 * The state of one source URI in an AudioCacheMap.
 */
public class CacheItem {

    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public volatile Status status = Status.READY;
    /** True once the file under the item's file name holds the download. */
    public volatile boolean cached;
    public volatile int progress;
    /** The file's name in the map's directory, or "" before one is set. */
    public volatile String filename = "";

    /**
     * An item for a URI no map manages: ready, not cached, no file.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
