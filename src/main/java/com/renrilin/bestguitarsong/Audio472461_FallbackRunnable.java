package com.renrilin.bestguitarsong;

final class Audio472461_FallbackRunnable
implements Runnable {
    final Audio472461 activity;
    final AudioItem item;

    Audio472461_FallbackRunnable(Audio472461 main, AudioItem audioItem) {
        this.activity = main;
        this.item = audioItem;
    }

    /**
     * Same result as the dialog callback without track data: artist, album, genre and notes are
     * always empty. updateDisplay is called here before the fields are filled.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio472461.clearTrackState(this.activity);
        Audio472461.updateDisplay(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackNotes = "";
        this.activity.trackDescription = this.item.description;
        Audio472461.prepareTrackDialog(this.activity);
        this.activity.trackInfoLoaded = true;
        this.activity.showDialog(2);
    }
}
