package com.lorradex.acc;

import android.widget.Toast;

final class AudioActivity$19 implements Runnable {
   final Audio480813 this$0;


   AudioActivity$19(Audio480813 activity) {
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // Closes dialog 3 and shows a long toast, since the length argument 1 equals
      // Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
