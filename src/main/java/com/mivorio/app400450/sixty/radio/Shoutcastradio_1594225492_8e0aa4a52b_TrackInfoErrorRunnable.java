/*
 * Runnable for the failure path that touches no track field or flag; it only removes dialog 3 and
 * shows a long Toast, using the activity as the Toast's Context.
 */
package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Shoutcastradio_1594225492_8e0aa4a52b_TrackInfoErrorRunnable
    implements Runnable
{

    final Shoutcastradio_1594225492_8e0aa4a52b activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Shoutcastradio_1594225492_8e0aa4a52b_TrackInfoErrorRunnable(Shoutcastradio_1594225492_8e0aa4a52b activity)
    {
        this.activity = activity;
    }
}
