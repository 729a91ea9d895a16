/*
 * Failure path of a track-info lookup: closes dialog 3 and shows a long toast, leaving
 * trackInfoTask, trackInfoItem and the track-info fields as they were.
 */
package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

final class Shoutcastradio_1594233292_ea78669e7f_TrackInfoErrorRunnable implements Runnable {
    final Shoutcastradio_1594233292_ea78669e7f activity;

    Shoutcastradio_1594233292_ea78669e7f_TrackInfoErrorRunnable(Shoutcastradio_1594233292_ea78669e7f activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is removed before the toast.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
