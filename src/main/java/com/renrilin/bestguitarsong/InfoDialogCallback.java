/*
 * Closes dialog 3, resets the owning activity's track state, fills its track fields from the
 * looked-up TrackDetails and the item, then refreshes the display and opens dialog 2.
 */
package com.renrilin.bestguitarsong;

final class InfoDialogCallback implements InfoCallback {
    final Audio472457 owner;
    final AudioItem audioItem;

    InfoDialogCallback(Audio472457 activity, AudioItem audioItem) {
        this.owner = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onInfo(TrackDetails track) {
        this.owner.removeDialog(3);
        Audio472457.clearTrackState(this.owner);
        this.owner.trackTitle = this.audioItem.title;
        // A null result still opens the dialog, with artist, album and genre blank and only the
        // title and path taken from the item.
        if (track != null) {
            this.owner.trackArtist = track.artist;
            this.owner.trackAlbum = track.album;
            this.owner.trackGenre = track.genre;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackGenre = "";
        }
        this.owner.trackComment = "";
        this.owner.trackPath = this.audioItem.path;
        Audio472457.prepareTrackDialog(this.owner);
        this.owner.trackInfoShown = true;
        Audio472457.updateDisplay(this.owner);
        this.owner.showDialog(2);
    }
}
