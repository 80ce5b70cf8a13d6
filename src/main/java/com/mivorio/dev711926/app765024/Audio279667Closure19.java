package com.mivorio.dev711926.app765024;

import android.widget.Toast;

final class Audio279667Closure19
implements Runnable {
    final Audio279667 owner;

    Audio279667Closure19(final Audio279667 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
