/*
 * Removes the owner's dialog 3 and shows a long toast saying track info could not be fetched,
 * leaving the owner's fields and pending state unchanged.
 */
package com.mivorio.dev711926.app765024;

import android.widget.Toast;

final class Audio279669TrackInfoFailure
implements Runnable {
    final Audio279669 owner;

    Audio279669TrackInfoFailure(final Audio279669 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
