/*
 * Closes dialog 3, resets and refreshes the activity's display, then opens dialog 2 with only the
 * item's title and path filled in.
 */
package com.renrilin.bestguitarsong;

final class LoadTrackInfoRunnable implements Runnable {
    final Audio472457 owner;
    final AudioItem audioItem;

    LoadTrackInfoRunnable(Audio472457 activity, AudioItem audioItem) {
        this.owner = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio472457.clearTrackState(this.owner);
        // Unlike InfoDialogCallback, this refreshes the display right after clearing, before the
        // track fields are set.
        Audio472457.updateDisplay(this.owner);
        this.owner.trackTitle = this.audioItem.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackGenre = "";
        this.owner.trackComment = "";
        this.owner.trackPath = this.audioItem.path;
        Audio472457.prepareTrackDialog(this.owner);
        this.owner.trackInfoShown = true;
        this.owner.showDialog(2);
    }
}
