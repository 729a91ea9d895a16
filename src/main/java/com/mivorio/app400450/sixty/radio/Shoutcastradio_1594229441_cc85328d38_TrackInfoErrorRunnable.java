/*
 * After a failed lookup, removes dialog 3 and shows a long unable_to_get_track_info toast, while
 * pendingTask, pendingItem and the owner's track info fields stay unchanged.
 */
package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

final class Shoutcastradio_1594229441_cc85328d38_TrackInfoErrorRunnable implements Runnable {
    final Shoutcastradio_1594229441_cc85328d38 owner;

    Shoutcastradio_1594229441_cc85328d38_TrackInfoErrorRunnable(Shoutcastradio_1594229441_cc85328d38 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
