package com.lorradex.acc;

import android.widget.Toast;

final class AudioActivity$19 implements Runnable {
   final Audio480813 activity;


   AudioActivity$19(Audio480813 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(Audio480813.PROGRESS_DIALOG);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
