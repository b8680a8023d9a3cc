package com.renteria.acc;

final class AudioActivity$16 implements ItemLoader.Listener {
   final AudioActivity this$0;
   final AudioItem val$item;


   AudioActivity$16(AudioActivity activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onLoadResult(LoadResult result) {
      AudioActivity.access$3300(this.this$0, this.val$item, result);
   }

   @Override
   public final void onLoadError(String url, int code) {
      // Codes -3 and -1 both record the failing URL; any other code is ignored.
      switch(code) {
      case -3:
      case -1:
         this.this$0.lastUrl = url;
      default:
      }
   }
}
