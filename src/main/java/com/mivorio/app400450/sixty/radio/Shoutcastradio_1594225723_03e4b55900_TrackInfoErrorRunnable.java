/*
 * Runnable for a failed track info lookup. It holds only the activity, which serves both to remove
 * dialog 3 and as the Context of the long Toast.
 */
package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

final class Shoutcastradio_1594225723_03e4b55900_TrackInfoErrorRunnable
    implements Runnable
{

    /**
     * Closes dialog 3 and shows a long toast; the track info fields are left unchanged.
     */
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Shoutcastradio_1594225723_03e4b55900 activity;

    Shoutcastradio_1594225723_03e4b55900_TrackInfoErrorRunnable(Shoutcastradio_1594225723_03e4b55900 stationsactivity)
    {
        activity = stationsactivity;
    }
}
