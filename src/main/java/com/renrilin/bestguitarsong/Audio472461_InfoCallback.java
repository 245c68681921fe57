/*
 * Info branch that Audio472461.handleLoadResult passes to showLoadResult. onInfo rebuilds the
 * activity's track fields from the item and the fetched TrackDetails, composes dialog 2 and shows
 * it.
 */
package com.renrilin.bestguitarsong;

final class Audio472461_InfoCallback
implements InfoCallback {
    final Audio472461 activity;
    final AudioItem item;

    Audio472461_InfoCallback(Audio472461 main, AudioItem audioItem) {
        this.activity = main;
        this.item = audioItem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
     * item, and notes are always cleared.
     */
    @Override
    public final void onInfo(TrackDetails trackData) {
        this.activity.removeDialog(3);
        Audio472461.clearTrackState(this.activity);
        this.activity.trackTitle = this.item.title;
        // Null trackData leaves artist, album and genre as empty strings rather than null, the
        // same values clearTrackState set.
        if (trackData != null) {
            this.activity.trackArtist = trackData.artist;
            this.activity.trackAlbum = trackData.album;
            this.activity.trackGenre = trackData.genre;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        this.activity.trackNotes = "";
        this.activity.trackDescription = this.item.description;
        Audio472461.prepareTrackDialog(this.activity);
        this.activity.trackInfoLoaded = true;
        // Here updateDisplay follows prepareTrackDialog, so dialog 2 is dropped just before
        // showDialog(2) and is built again from the composed text.
        Audio472461.updateDisplay(this.activity);
        this.activity.showDialog(2);
    }
}
