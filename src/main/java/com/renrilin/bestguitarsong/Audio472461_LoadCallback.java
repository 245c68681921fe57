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
        // Only statuses -3 and -1 store the message in trackInfoError; any other error status is
        // dropped.
        if (status == -3 || status == -1) {
            this.activity.trackInfoError = errorMsg;
        }
    }
}
