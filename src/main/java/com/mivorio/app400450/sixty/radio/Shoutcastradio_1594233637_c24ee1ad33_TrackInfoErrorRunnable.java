/*
 * A Runnable for the failure path: it removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

final class Shoutcastradio_1594233637_c24ee1ad33_TrackInfoErrorRunnable
    implements Runnable
{

    final com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233637_c24ee1ad33 activity;

    Shoutcastradio_1594233637_c24ee1ad33_TrackInfoErrorRunnable(com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233637_c24ee1ad33 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // Unlike the two paths that open dialog 2, this leaves infoTask, pendingItem and the
        // trackInfo fields as they were.
        activity.removeDialog(3);
        // Dialog 3 is dismissed and dialog 2 is not opened.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
