/*
 * Audio471013.handleLoadResult hands this runnable to showLoadResult as the fallback branch. When
 * run, it rebuilds dialog 2 from the item's title and path alone.
 */
package com.renrilin.bestguitarsong;

 /**
  * Fallback that opens dialog 2 with empty info fields, keeping only the item's name and location.
  */
 final class Audio471013_FallbackRunnable implements Runnable {
  final Audio471013 owner;
  final AudioItem item;
  
   Audio471013_FallbackRunnable(final Audio471013 audioPlayer, final AudioItem item) {
    this.owner = audioPlayer;
    this.item = item;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    Audio471013.clearTrackState(owner);
    // Dialog 2 is dropped before any field is set, so the showDialog(2) call below creates it
    // again.
    Audio471013.updateDisplay(owner);
    owner.detailsName = item.title;
    owner.detailsPrimaryInfo = "";
    owner.detailsSecondaryInfo = "";
    owner.detailsExtraInfo = "";
    owner.detailsComment = "";
    owner.detailsLocation = item.path;
    Audio471013.prepareTrackDialog(owner);
    // The flag is set only after composeTrackDialog, because clearTrackState reset it to false.
    owner.detailsRequested = true;
    owner.showDialog(2);
  }
}
