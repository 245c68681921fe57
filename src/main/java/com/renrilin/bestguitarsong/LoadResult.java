package com.renrilin.bestguitarsong;

/**
 * What {@link ItemLoader} read for a track.
 */
final class LoadResult {
    /** 0 when the tags were read, otherwise the code given to onError (-1 or -3). */
    final int code;
    /** The tags, or null when the file holds none of them or they could not be read. */
    final TrackDetails details;

    LoadResult(int code, TrackDetails details) {
        this.code = code;
        this.details = details;
    }
}
