/*
 * Forwards a finished item load to the activity together with the item this callback was built
 * for, and keeps the error message for two error codes.
 */
package com.renrilin.bestguitarsong;

final class ItemLoadCallback implements ItemLoader.Callback {
    final Audio472457 owner;
    final AudioItem audioItem;

    ItemLoadCallback(Audio472457 activity, AudioItem audioItem) {
        this.owner = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        // Passes the item captured at construction along with the result.
        Audio472457.handleLoadResult(this.owner, this.audioItem, result);
    }

    @Override
    public final void onError(String message, int loadErrorHttpCode) {
        // Only UNREADABLE and NO_PATH store the message on the owner; every other code is ignored.
        switch (loadErrorHttpCode) {
            case ItemLoader.UNREADABLE:
            case ItemLoader.NO_PATH:
                this.owner.loadErrorMessage = message;
                return;
            default:
                return;
        }
    }
}
