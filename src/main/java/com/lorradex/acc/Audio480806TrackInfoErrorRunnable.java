/*
 * Removes dialog 3 on the Audio480806 screen and shows a long toast saying track info could not be
 * obtained.
 */
package com.lorradex.acc;

import android.widget.Toast;

final class Audio480806TrackInfoErrorRunnable implements Runnable {
    private final Audio480806 audio;

    Audio480806TrackInfoErrorRunnable(final Audio480806 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
