package com.lorradex.acc;

final class Audio480813TrackLoaderCallback implements TrackLoader.Callback {
   final Audio480813 activity;
   final AudioItem item;


   Audio480813TrackLoaderCallback(Audio480813 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackLoaded(ItemResult result) {
      this.activity.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String url, int code) {
      // A missing or bad status page records the failing URL; any other code is ignored.
      switch(code) {
      case TrackLoader.BAD_STATUS_PAGE:
      case TrackLoader.NO_STATUS_PAGE:
         this.activity.lastBadStreamUrl = url;
      default:
      }
   }
}
