/*
 * Ends a failed track-info request by removing dialog 3 and showing a long toast, leaving all
 * track fields unchanged.
 */
package com.lorradex.acc;

import android.widget.Toast;

final class Audio480787TrackInfoErrorRunnable
    implements Runnable
{

    final Audio480787 activity;

    Audio480787TrackInfoErrorRunnable(Audio480787 audioPlayer)
    {
        activity = audioPlayer;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
