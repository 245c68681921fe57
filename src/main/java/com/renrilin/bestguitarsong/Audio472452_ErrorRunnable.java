/*
 * Removes dialog 3 from the owning player, then shows a long toast with the
 * unable_to_get_track_info message, using the owner as its context.
 */
package com.renrilin.bestguitarsong;

import android.widget.Toast;

 final class Audio472452_ErrorRunnable implements Runnable {
  final Audio472452 owner;
  
   Audio472452_ErrorRunnable(final Audio472452 audioPlayer) {
    this.owner = audioPlayer;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
