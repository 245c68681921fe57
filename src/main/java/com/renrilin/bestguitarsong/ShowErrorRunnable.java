/*
 * Closes dialog 3 and shows the unable_to_get_track_info string in a long toast on the owning
 * activity.
 */
package com.renrilin.bestguitarsong;

import android.widget.Toast;

final class ShowErrorRunnable implements Runnable {
    final Audio472457 owner;

    ShowErrorRunnable(Audio472457 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
