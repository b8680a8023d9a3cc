package com.lorradex.acc;

/**
 * Passes loader results for a single item on to the player activity.
 */
final class Audio480787TrackLoaderCallback implements TrackLoader.Callback
{
    final Audio480787               activity;
    final AudioItem                 item;

    Audio480787TrackLoaderCallback(Audio480787 audioPlayer, AudioItem audioitem)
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
    public final void onError(String url, int code)
    {
        // only a bad or missing status page records the stream URL
        if (code == TrackLoader.BAD_STATUS_PAGE || code == TrackLoader.NO_STATUS_PAGE)
        {
            // Other status codes are dropped and leave the previous URL in place.
            activity.lastBadStreamUrl = url;
        }
    }
}
