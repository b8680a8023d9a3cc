/*
 * Fills the activity's track-info fields from the audio item's title and description alone, blanks
 * artist, album, year and shoutcast text, and swaps the progress dialog for the track-info dialog.
 */
package com.lorradex.acc;

final class Audio480813EmptyTrackInfoRunnable implements Runnable {
   final Audio480813 activity;
   final AudioItem item;


   Audio480813EmptyTrackInfoRunnable(Audio480813 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(Audio480813.PROGRESS_DIALOG);
      this.activity.clearTrackInfoRequest();
      this.activity.prepareTrackInfoDialog();
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // Scroll is reset and showingTrackInfo set before showDialog, so the dialog opens with this
      // state already in place.
      this.activity.resetTrackInfoScroll();
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(Audio480813.TRACK_INFO_DIALOG);
   }
}
