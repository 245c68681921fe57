/*
 * Turns track details for one AudioItem into the owner's details dialog. It dismisses dialog 3 and
 * clears track state, then fills the owner's details fields from the item and the details. Finally
 * it prepares the dialog, marks details as requested, refreshes the display and shows dialog 2.
 */
package com.renrilin.bestguitarsong;

 final class Audio471013_InfoCallback implements InfoCallback {
  final Audio471013 owner;
  final AudioItem item;
  
   Audio471013_InfoCallback(final Audio471013 audioPlayer, final AudioItem item) {
    this.owner = audioPlayer;
    this.item = item;
  }
  
  @Override
  public final void onInfo(final TrackDetails details) {
    owner.removeDialog(3);
    Audio471013.clearTrackState(owner);
    owner.detailsName = item.title;
    // With null details the three info fields become empty strings, while the name and location
    // still come from the item.
    if (details != null) {
      owner.detailsPrimaryInfo = details.artist;
      owner.detailsSecondaryInfo = details.album;
      owner.detailsExtraInfo = details.genre;
    } else {
      owner.detailsPrimaryInfo = "";
      owner.detailsSecondaryInfo = "";
      owner.detailsExtraInfo = "";
    }
    owner.detailsComment = "";
    owner.detailsLocation = item.path;
    Audio471013.prepareTrackDialog(owner);
    owner.detailsRequested = true;
    Audio471013.updateDisplay(owner);
    owner.showDialog(2);
  }
}
