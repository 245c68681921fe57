package com.renrilin.bestguitarsong;

/**
 * Receives the tags that {@link ItemLoader} read for a track, on the UI thread.
 */
interface InfoCallback {
    void onInfo(TrackDetails details);
}
