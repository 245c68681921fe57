package com.renrilin.bestguitarsong;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast. Unlike the success paths, it leaves the track state as it is.
 */
final class AudioInfoErrorTask implements Runnable {
    final Audio472459 audio;

    AudioInfoErrorTask(Audio472459 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
