package com.lorradex.acc;

final class AudioActivity$18 implements Runnable {
   final Audio480813 this$0;
   final AudioItem val$item;


   AudioActivity$18(Audio480813 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void run() {
      // Same as a successful lookup but with every track detail empty; only title and description
      // are filled.
      this.this$0.removeDialog(3);
      this.this$0.finishTrackInfoRequest();
      this.this$0.prepareTrackInfoDialog();
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.refreshTrackInfo();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
