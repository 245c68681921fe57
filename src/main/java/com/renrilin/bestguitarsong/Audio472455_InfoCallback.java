package com.renrilin.bestguitarsong;

final class Audio472455_InfoCallback implements InfoCallback {
	@Override
	public final void onInfo(final TrackDetails trackData) {
		// Dialog 3 is removed and the track state cleared before dialog 2 is shown.
		audio.removeDialog(3);
		Audio472455.clearTrackState(audio);
		audio.shareTitle = item.title;
		// Without track data, the fields are set to empty strings so prepareTrackDialog never sees
		// null.
		if (trackData != null) {
			audio.shareArtist = trackData.artist;
			audio.shareAlbum = trackData.album;
			audio.shareGenre = trackData.genre;
		} else {
			audio.shareArtist = "";
			audio.shareAlbum = "";
			audio.shareGenre = "";
		}
		audio.shareComment = "";
		audio.shareLink = item.path;
		// Must come after every share field is set.
		Audio472455.prepareTrackDialog(audio);
		audio.shareRequested = true;
		Audio472455.updateDisplay(audio);
		audio.showDialog(2);
	}

	Audio472455_InfoCallback(Audio472455 audio, AudioItem audioitem) {
		this.audio = audio;
		item = audioitem;
	}

	final Audio472455 audio;
	final AudioItem item;
}
