/*
 * Forwards an ItemLoader result for one AudioItem to the owner's static handleLoadResult, and on a
 * qualifying load error stores the failing URI on the owner.
 */
package com.renrilin.bestguitarsong;

 final class Audio471013_LoadCallback implements ItemLoader.Callback {
  final Audio471013 owner;
  final AudioItem item;
  
   Audio471013_LoadCallback(final Audio471013 audioPlayer, final AudioItem item) {
    this.owner = audioPlayer;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(final LoadResult result) {
    Audio471013.handleLoadResult(owner, item, result);
  }
  
  @Override
  public final void onError(final String uri, final int errorCode) {
    // Only UNREADABLE and NO_PATH record failedUri; any other code is ignored.
    if (errorCode != ItemLoader.UNREADABLE && errorCode != ItemLoader.NO_PATH)
      return;
    // failedUri holds only the latest qualifying URI; each such error overwrites the one before.
    owner.failedUri = uri;
  }
}
