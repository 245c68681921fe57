/*
 * Error branch that Audio472461.handleLoadResult hands to showLoadResult: it closes dialog 3,
 * shows a long toast and changes no track field.
 */
package com.renrilin.bestguitarsong;

import android.widget.Toast;

final class Audio472461_ErrorRunnable
implements Runnable {
    final Audio472461 activity;

    Audio472461_ErrorRunnable(Audio472461 main) {
        this.activity = main;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
