/*
 * Failure step of a track info lookup for Shoutcastradio_1594226761_04589f587b, run as a Runnable.
 */
package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and reports with a toast instead of showing dialog 2.
 */
final class Shoutcastradio_1594226761_04589f587b_TrackInfoErrorRunnable implements Runnable {
    final Shoutcastradio_1594226761_04589f587b activity;

    Shoutcastradio_1594226761_04589f587b_TrackInfoErrorRunnable(Shoutcastradio_1594226761_04589f587b ui) {
        this.activity = ui;
    }

    @Override
    public final void run() {
        // removeDialog discards the activity's managed dialog 3 rather than only hiding it, so it
        // is built again the next time it is shown.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
