/*
 * Receives the result of a track-info request for one item and shows it in the activity's dialog
 * 2. A null TrackInfo gives empty artist, album and year, as Audio480787EmptyTrackInfoRunnable
 * does. Title and description always come from the item, and shoutcast is always blanked.
 */
package com.lorradex.acc;

final class Audio480787TrackInfoCallback
    implements InfoCallback
{

    final Audio480787               activity;
    final AudioItem                 item;

    Audio480787TrackInfoCallback(Audio480787 audioPlayer, AudioItem audioitem)
    {
        activity = audioPlayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed and the request cleared before anything is shown.
        activity.removeDialog(3);
        activity.clearTrackInfoRequest();
        activity.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        // The dialog is prepared only after the fields are set and the scroll offset reset, so it
        // shows the new values.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
