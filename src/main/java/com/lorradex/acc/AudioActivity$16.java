package com.lorradex.acc;

final class AudioActivity$16 implements TrackLoader.Callback {
   final Audio480813 this$0;
   final AudioItem val$item;


   AudioActivity$16(Audio480813 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onTrackLoaded(ItemResult result) {
      this.this$0.showTrackInfo(this.val$item, result);
   }

   @Override
   public final void onError(String url, int code) {
      // Codes -3 and -1 both record the failing URL; any other code is ignored.
      switch(code) {
      case -3:
      case -1:
         this.this$0.lastUrl = url;
      default:
      }
   }
}
