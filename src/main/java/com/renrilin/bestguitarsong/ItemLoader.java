package com.renrilin.bestguitarsong;

import android.media.MediaMetadataRetriever;

/**
 * Reads a track's artist, album and genre tags off the main thread. A failure is reported through
 * onError first; onLoaded always comes last, on the loader's thread.
 */
final class ItemLoader {
    /** The track has no path. */
    static final int NO_PATH = -1;
    /** The track's tags cannot be read. */
    static final int UNREADABLE = -3;

    interface Callback {
        void onLoaded(LoadResult result);

        /** message is the path of the track that failed. */
        void onError(String message, int code);
    }

    private ItemLoader() {
    }

    static void load(final AudioItem item, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onLoaded(read(item, callback));
            }
        }, "ItemLoader").start();
    }

    private static LoadResult read(AudioItem item, Callback callback) {
        if (item.path == null || item.path.isEmpty()) {
            callback.onError(item.path, NO_PATH);
            return new LoadResult(NO_PATH, null);
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(item.path);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            if (artist == null && album == null && genre == null) {
                return new LoadResult(0, null);
            }
            return new LoadResult(0, new TrackDetails(artist == null ? "" : artist,
                    album == null ? "" : album, genre == null ? "" : genre));
        } catch (RuntimeException e) {
            callback.onError(item.path, UNREADABLE);
            return new LoadResult(UNREADABLE, null);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // Nothing more to free.
            }
        }
    }
}
