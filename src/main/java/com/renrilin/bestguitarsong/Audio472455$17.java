package com.renrilin.bestguitarsong;

final class Audio472455$17 implements DialogCallback {
	@Override
	public final void onResult(final TrackData trackData) {
		// Dialog 3 is removed and the track info request cancelled before dialog 2 is shown.
		audio.removeDialog(3);
		audio.cancelTrackInfoRequest();
		audio.shareTitle = item.title;
		// Without track data, the fields are set to empty strings so buildShareText never sees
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
		audio.shareLink = item.link;
		// Must come after every share field is set.
		audio.buildShareText();
		audio.shareRequested = true;
		audio.updateShareState();
		audio.showDialog(2);
	}

	Audio472455$17(Audio472455 audio, AudioItem audioitem) {
		this.audio = audio;
		item = audioitem;
	}

	final Audio472455 audio;
	final AudioItem item;
}
