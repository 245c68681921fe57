package com.renrilin.bestguitarsong;

final class Audio472461_LoadCallback
implements ItemLoader.Callback {
    final Audio472461 activity;
    final AudioItem item;

    Audio472461_LoadCallback(Audio472461 main, AudioItem audioItem) {
        this.activity = main;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult info) {
        Audio472461.handleLoadResult(this.activity, this.item, info);
    }

    @Override
    public final void onError(String errorMsg, int status) {
        // Only UNREADABLE and NO_PATH store the message in trackInfoError; any other error status
        // is dropped.
        if (status == ItemLoader.UNREADABLE || status == ItemLoader.NO_PATH) {
            this.activity.trackInfoError = errorMsg;
        }
    }
}
