/*
 * Closes the owner's dialog 3 and shows a long toast saying track info could not be fetched,
 * instead of opening the track details dialog.
 */
package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

final class ToastTask
    implements Runnable
{

    final Shoutcastradio_1594230848_688c8c8f61 owner;

    ToastTask(Shoutcastradio_1594230848_688c8c8f61 owner)
    {
        this.owner = owner;
    }

    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
