/*
 * Run when track info cannot be fetched: it closes the progress dialog and shows a long toast with
 * the unable-to-get-track-info message.
 */
package com.lorradex.acc;

import android.widget.Toast;

final class Audio480813TrackInfoErrorRunnable implements Runnable {
   final Audio480813 activity;


   Audio480813TrackInfoErrorRunnable(Audio480813 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(Audio480813.PROGRESS_DIALOG);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
