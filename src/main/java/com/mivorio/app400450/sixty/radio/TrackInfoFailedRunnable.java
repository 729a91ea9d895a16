/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained, leaving the
 * activity's track-info fields unchanged.
 */
package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

    final Shoutcastradio_1594228332_ea62761dfe activity;

    TrackInfoFailedRunnable(Shoutcastradio_1594228332_ea62761dfe activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
