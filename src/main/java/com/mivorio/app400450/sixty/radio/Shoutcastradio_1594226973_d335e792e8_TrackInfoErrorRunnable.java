/*
 * Failure path of a track info lookup in Shoutcastradio_1594226973_d335e792e8. It does not clear
 * trackInfoTaskRef or trackInfoItem, unlike the success and fallback paths.
 */
package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

final class Shoutcastradio_1594226973_d335e792e8_TrackInfoErrorRunnable implements Runnable
{
    final Shoutcastradio_1594226973_d335e792e8 activity;

    Shoutcastradio_1594226973_d335e792e8_TrackInfoErrorRunnable(final Shoutcastradio_1594226973_d335e792e8 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is replaced by a toast.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
