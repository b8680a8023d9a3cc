package com.lorradex.acc;

final class AudioActivity$17 implements InfoCallback {
   final Audio480813 this$0;
   final AudioItem val$item;


   AudioActivity$17(Audio480813 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Closes dialog 3 before showing track info in dialog 2.
      this.this$0.removeDialog(3);
      this.this$0.finishTrackInfoRequest();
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
      this.this$0.refreshTrackInfo();
      this.this$0.showingTrackInfo = true;
      this.this$0.prepareTrackInfoDialog();
      this.this$0.showDialog(2);
   }
}
