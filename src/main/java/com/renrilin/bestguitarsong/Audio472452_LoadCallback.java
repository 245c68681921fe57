/*
 * Passes an ItemLoader result for one AudioItem to the owner's static handleLoadResult, and on a
 * qualifying load error keeps the failing URI on the owner.
 */
package com.renrilin.bestguitarsong;

 final class Audio472452_LoadCallback implements ItemLoader.Callback {
  final Audio472452 owner;
  final AudioItem item;
  
   Audio472452_LoadCallback(final Audio472452 audioPlayer, final AudioItem item) {
    this.owner = audioPlayer;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(final LoadResult result) {
    Audio472452.handleLoadResult(owner, item, result);
  }
  
  @Override
  public final void onError(final String uri, final int errorCode) {
    // Only UNREADABLE and NO_PATH record failedUri; any other code is ignored.
    if (errorCode != ItemLoader.UNREADABLE && errorCode != ItemLoader.NO_PATH)
      return;
    // Each qualifying error replaces any URI stored earlier, so only the most recent one remains.
    owner.failedUri = uri;
  }
}
