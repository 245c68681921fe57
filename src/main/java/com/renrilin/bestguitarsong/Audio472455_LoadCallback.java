/*
 * Receives an ItemLoader result for one AudioItem: a successful load is passed with that item to
 * Audio472455.handleLoadResult, and a NO_PATH or UNREADABLE error stores its message in
 * trackInfoStatus.
 */
package com.renrilin.bestguitarsong;

final class Audio472455_LoadCallback implements ItemLoader.Callback {
	@Override
	public final void onError(String statusMsg, final int resultCode) {
		// Only NO_PATH and UNREADABLE update trackInfoStatus; any other code is ignored.
		switch (resultCode) {
			case ItemLoader.NO_PATH:
			case ItemLoader.UNREADABLE: {
				audio.trackInfoStatus = statusMsg;
				break;
			}
		}
	}

	@Override
	public final void onLoaded(LoadResult trackInfo) {
		Audio472455.handleLoadResult(audio, item, trackInfo);
	}

	Audio472455_LoadCallback(Audio472455 audio, AudioItem audioitem) {
		this.audio = audio;
		item = audioitem;
	}

	/**
	 * Both fields are set once in the constructor and used by both callbacks.
	 */
	final Audio472455 audio;
	final AudioItem item;
}
