package com.lorradex.acc;

/**
 * Passes loader results for a single item on to the player activity.
 */
final class TrackLoaderCallback implements TrackLoader.Callback
{
    final Audio480787               activity;
    final AudioItem                 item;

    TrackLoaderCallback(Audio480787 audioPlayer, AudioItem audioitem)
    {
        activity = audioPlayer;
        item = audioitem;
    }

    @Override
    public final void onTrackLoaded(ItemResult trackdata)
    {
        activity.showTrackInfo(item, trackdata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // only the -3 and -1 codes keep their message
        if (i == -3 || i == -1)
        {
            // Other status codes are dropped and leave the previous message in place.
            activity.lastTrackInfoHtml = s;
        }
    }
}
