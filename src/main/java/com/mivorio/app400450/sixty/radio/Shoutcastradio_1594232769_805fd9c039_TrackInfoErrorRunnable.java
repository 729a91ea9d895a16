/*
 * Runnable for the failed-lookup path: it closes dialog 3 and shows a long toast, leaving
 * trackInfoTask, trackInfoItem and the track-info fields unchanged.
 */
package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

final class Shoutcastradio_1594232769_805fd9c039_TrackInfoErrorRunnable
    implements Runnable {
    final Shoutcastradio_1594232769_805fd9c039 activity;

    Shoutcastradio_1594232769_805fd9c039_TrackInfoErrorRunnable(Shoutcastradio_1594232769_805fd9c039 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Removes dialog 3 first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
