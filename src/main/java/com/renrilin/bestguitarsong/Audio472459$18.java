package com.renrilin.bestguitarsong;

/**
 * Used when no track details are available. It plays the item and shows dialog 2 with only the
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
        this.audio.doPlay();
        this.audio.resetInfoDialog();
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackGenre = "";
        this.audio.trackComment = "";
        this.audio.trackPath = this.item.path;
        this.audio.displayTrackInfo();
        this.audio.infoLoaded = true;
        this.audio.showDialog(2);
    }
}
