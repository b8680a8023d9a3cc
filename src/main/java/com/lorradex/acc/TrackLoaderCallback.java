package com.lorradex.acc;

/**
 * Passes loader results for a single item on to the player activity.
 */
final class TrackLoaderCallback implements TrackLoader.Callback
{
    final AudioPlayer               activity;
    final AudioItem                 item;

    TrackLoaderCallback(AudioPlayer audioPlayer, AudioItem audioitem)
    {
        activity = audioPlayer;
        item = audioitem;
    }

    @Override
    public final void onTrackLoaded(TrackData trackdata)
    {
        activity.showTrackInfo(item, trackdata);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // only the -3 and -1 codes keep their message
        if (i == -3 || i == -1)
        {
            // Other status codes are dropped and leave the previous message in place.
            activity.trackStatusMessage = s;
        }
    }
}
