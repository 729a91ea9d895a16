/*
 * Runnable for a failed track-info lookup: it closes dialog 3 and shows a long toast with the
 * activity as context, leaving trackInfoTask, pendingTrackItem and the track-info fields
 * untouched.
 */
package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

final class Shoutcastradio_1594232582_d3c3499c86_TrackInfoErrorRunnable implements Runnable {
    final Shoutcastradio_1594232582_d3c3499c86 activity;

    Shoutcastradio_1594232582_d3c3499c86_TrackInfoErrorRunnable(Shoutcastradio_1594232582_d3c3499c86 activity) {
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Dialog 3 is removed before the long toast.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
