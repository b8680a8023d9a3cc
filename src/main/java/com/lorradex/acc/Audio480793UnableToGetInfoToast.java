package com.lorradex.acc;

import android.widget.Toast;

/**
 * Replaces the getting-info dialog with a long toast when track info cannot be fetched.
 */
final class Audio480793UnableToGetInfoToast implements Runnable {

    final Audio480793 owner;

    Audio480793UnableToGetInfoToast(final Audio480793 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio480793.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
