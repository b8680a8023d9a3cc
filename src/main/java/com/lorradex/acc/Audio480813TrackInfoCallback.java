/*
 * Receives fetched track info and shows it in the activity's track-info dialog, taking title and
 * description from the audio item and artist, album and year from the result.
 */
package com.lorradex.acc;

final class Audio480813TrackInfoCallback implements InfoCallback {
   final Audio480813 activity;
   final AudioItem item;


   Audio480813TrackInfoCallback(Audio480813 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Closes the progress dialog before showing track info in the track-info dialog.
      this.activity.removeDialog(Audio480813.PROGRESS_DIALOG);
      this.activity.clearTrackInfoRequest();
      this.activity.trackInfoTitle = this.item.title;
      // A null result still opens the dialog, with artist, album and year left blank; the
      // shoutcast field is blank either way.
      if(trackInfo != null) {
         this.activity.trackInfoArtist = trackInfo.artist;
         this.activity.trackInfoAlbum = trackInfo.album;
         this.activity.trackInfoYear = trackInfo.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.resetTrackInfoScroll();
      this.activity.showingTrackInfo = true;
      this.activity.prepareTrackInfoDialog();
      this.activity.showDialog(Audio480813.TRACK_INFO_DIALOG);
   }
}
