package com.renteria.acc;

final class AudioActivity$17 implements TrackInfoListener {
   final AudioActivity this$0;
   final AudioItem val$item;


   AudioActivity$17(AudioActivity activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Closes dialog 3 before showing track info in dialog 2.
      this.this$0.removeDialog(3);
      AudioActivity.access$5300(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      if(trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      // Title and description always come from the item, not from trackInfo.
      this.this$0.trackInfoDescription = this.val$item.description;
      AudioActivity.access$5100(this.this$0);
      this.this$0.showingTrackInfo = true;
      AudioActivity.access$5500(this.this$0);
      this.this$0.showDialog(2);
   }
}
