/*
 * Receives track details for one AudioItem and copies them into Audio472459's shared track fields,
 * taking the title and path from the item itself rather than from the details.
 */
package com.renrilin.bestguitarsong;

/**
 * Handles returned track details: it clears the track fields, fills them in and then shows
 * dialog 2.
 */
final class AudioInfoCallback implements InfoCallback {
    final Audio472459 audio;
    final AudioItem item;

    AudioInfoCallback(Audio472459 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }


    @Override
    public final void onInfo(TrackDetails track) {
        this.audio.removeDialog(3);
        Audio472459.clearTrackState(this.audio);
        this.audio.trackTitle = this.item.title;
        // A null result still completes the flow: artist, album and genre become empty strings, so
        // the dialog opens either way.
        if (track != null) {
            this.audio.trackArtist = track.artist;
            this.audio.trackAlbum = track.album;
            this.audio.trackGenre = track.genre;
        }
        else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackGenre = "";
        }
        // The comment field is cleared on both paths because TrackDetails supplies no comment
        // here.
        this.audio.trackComment = "";
        this.audio.trackPath = this.item.path;
        Audio472459.prepareTrackDialog(this.audio);
        this.audio.infoLoaded = true;
        Audio472459.updateDisplay(this.audio);
        this.audio.showDialog(2);
    }
}
