/*
 * Fills the activity's track-info fields when only the item's own data is at hand: title and
 * description come from the item, and artist, album, year and shoutcast are blanked. It removes
 * dialog 3, clears the pending request, resets the scroll and sets showingTrackInfo before
 * showDialog(2).
 */
package com.lorradex.acc;

final class Audio480787EmptyTrackInfoRunnable
    implements Runnable
{

    final Audio480787               activity;
    final AudioItem                 item;

    Audio480787EmptyTrackInfoRunnable(Audio480787 audioPlayer, AudioItem audioitem)
    {
        activity = audioPlayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfoRequest();
        // Here the dialog is prepared before the fields are filled, the reverse of the order in
        // Audio480787TrackInfoCallback.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
