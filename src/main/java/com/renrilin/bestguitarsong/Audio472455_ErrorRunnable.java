/*
 * Closes dialog 3 on the held Audio472455 and shows the unable_to_get_track_info message as a long
 * toast.
 */
package com.renrilin.bestguitarsong;

import android.widget.Toast;

final class Audio472455_ErrorRunnable implements Runnable {
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio472455_ErrorRunnable(Audio472455 audio) {
		this.audio = audio;
	}

	final Audio472455 audio;
}
