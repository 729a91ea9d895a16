/*
 * A Runnable for the failure path: it removes dialog 3 and shows a long unable_to_get_track_info
 * toast instead of dialog 2. It leaves infoTask and trackInfoItem as they are.
 */
package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

final class Shoutcastradio_1594234192_695b8f8ff6_TrackInfoErrorRunnable implements Runnable
{
    final Shoutcastradio_1594234192_695b8f8ff6 owner;

    Shoutcastradio_1594234192_695b8f8ff6_TrackInfoErrorRunnable(Shoutcastradio_1594234192_695b8f8ff6 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
