/*
 * Passes loader results for one AudioItem to Audio472459.handleLoadResult; on failure it records
 * the failing path in pendingName only for UNREADABLE or NO_PATH.
 */
package com.renrilin.bestguitarsong;

final class AudioLoadCallback implements ItemLoader.Callback {
    final Audio472459 audio;
    final AudioItem item;

    AudioLoadCallback(Audio472459 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        Audio472459.handleLoadResult(audio, this.item, loadResult);
    }

    @Override
    public final void onError(String path, int errorCode) {
        // Only these error codes keep the path for later use.
        switch (errorCode) {
        case ItemLoader.UNREADABLE:
        case ItemLoader.NO_PATH:
            // Overwrites any earlier pending name; other error codes leave it unchanged.
            this.audio.pendingName = path;
            break;
        }
    }
}
