/*
 * Ends a failed track-info lookup on Audio279667 by removing the progress dialog and then showing
 * a long "unable to get track info" toast.
 */
package com.mivorio.dev711926.app765024;

import android.widget.Toast;

final class Audio279667TrackInfoFailure
implements Runnable {
    final Audio279667 owner;

    Audio279667TrackInfoFailure(final Audio279667 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio279667.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
