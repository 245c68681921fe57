package com.renrilin.bestguitarsong;

final class Audio472455$16 implements ItemCallbacks.LoadCallback {
	@Override
	public final void onStatus(String statusMsg, final int resultCode) {
		// Only result codes -1 and -3 update trackInfoStatus; any other code is ignored.
		switch (resultCode) {
			case -1:
			case -3: {
				audio.trackInfoStatus = statusMsg;
				break;
			}
		}
	}

	@Override
	public final void onLoaded(TrackInfo trackInfo) {
		// Passes on the item captured when the callback was created.
		audio.onTrackInfoLoaded(item, trackInfo);
	}

	Audio472455$16(Audio472455 audio, AudioItem audioitem) {
		this.audio = audio;
		item = audioitem;
	}

	final Audio472455 audio;
	final AudioItem item;
}
