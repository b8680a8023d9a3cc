package com.renteria.acc;

final class AudioActivity$18 implements Runnable {
   final AudioActivity this$0;
   final AudioItem val$item;


   AudioActivity$18(AudioActivity activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void run() {
      // Same as a successful lookup but with every track detail empty; only title and description
      // are filled.
      this.this$0.removeDialog(3);
      AudioActivity.access$5300(this.this$0);
      AudioActivity.access$5500(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      AudioActivity.access$5100(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
