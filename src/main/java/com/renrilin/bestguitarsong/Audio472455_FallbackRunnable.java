/*
 * Fills the share fields from the AudioItem alone, using its title and path with empty artist,
 * album, genre and comment, then prepares the track dialog and shows dialog 2.
 */
package com.renrilin.bestguitarsong;

final class Audio472455_FallbackRunnable implements Runnable {
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio472455.clearTrackState(audio);
		Audio472455.updateDisplay(audio);
		audio.shareTitle = item.title;
		audio.shareArtist = "";
		audio.shareAlbum = "";
		audio.shareGenre = "";
		audio.shareComment = "";
		audio.shareLink = item.path;
		Audio472455.prepareTrackDialog(audio);
		audio.shareRequested = true;
		audio.showDialog(2);
	}

	Audio472455_FallbackRunnable(Audio472455 audio, AudioItem audioitem) {
		this.audio = audio;
		item = audioitem;
	}

	final Audio472455 audio;
	final AudioItem item;
}
