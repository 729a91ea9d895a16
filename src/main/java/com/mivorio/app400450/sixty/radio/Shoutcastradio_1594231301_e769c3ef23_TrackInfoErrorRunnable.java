/*
 * Ends a failed track info lookup. Dialog 3 is removed first and a long toast with
 * unable_to_get_track_info is shown, while infoTask, pendingTrack and the track info fields keep
 * their values.
 */
package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user that no track info could be fetched.
 */
final class Shoutcastradio_1594231301_e769c3ef23_TrackInfoErrorRunnable implements Runnable {
    final Shoutcastradio_1594231301_e769c3ef23 activity;

    Shoutcastradio_1594231301_e769c3ef23_TrackInfoErrorRunnable(Shoutcastradio_1594231301_e769c3ef23 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
