package com.renrilin.bestguitarsong;

/**
 * Used when no track details are available. It clears the fields and shows dialog 2 with only the
 * title and path filled in.
 */
final class AudioTrackInfoTask implements Runnable {
    final Audio472459 audio;
    final AudioItem item;

    AudioTrackInfoTask(Audio472459 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }


    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio472459.clearTrackState(this.audio);
        Audio472459.updateDisplay(this.audio);
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackGenre = "";
        this.audio.trackComment = "";
        this.audio.trackPath = this.item.path;
        Audio472459.prepareTrackDialog(this.audio);
        this.audio.infoLoaded = true;
        this.audio.showDialog(2);
    }
}
