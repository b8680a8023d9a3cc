package com.lorradex.acc;

import android.widget.Toast;

/**
 * Removes dialog 3, ends the lookup and reports that track info could not be fetched.
 */
final class Audio480803TrackInfoErrorRunnable implements Runnable
{
    final Audio480803 activity;

    Audio480803TrackInfoErrorRunnable(final Audio480803 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoRequest();
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
