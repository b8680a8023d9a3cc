/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.lorradex.acc;

import android.widget.Toast;

final class Audio480798UnableToGetInfoToast implements Runnable {

    final Audio480798 owner;

    Audio480798UnableToGetInfoToast(final Audio480798 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
