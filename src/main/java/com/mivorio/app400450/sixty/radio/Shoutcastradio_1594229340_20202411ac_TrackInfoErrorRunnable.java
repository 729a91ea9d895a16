/*
 * On a failed track info lookup, removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info text, leaving trackInfoTask, pendingTrack and the track info fields
 * untouched.
 */
package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

final class Shoutcastradio_1594229340_20202411ac_TrackInfoErrorRunnable
    implements Runnable
{

    final Shoutcastradio_1594229340_20202411ac activity;

    Shoutcastradio_1594229340_20202411ac_TrackInfoErrorRunnable(Shoutcastradio_1594229340_20202411ac activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 2 is not shown in this case.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
