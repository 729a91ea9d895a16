/*
 * Runs on the failure path of a track-info lookup, using the owner as the toast's context. Unlike
 * the success path, it leaves trackInfoTask, pendingTrackItem and every track-info field
 * unchanged.
 */
package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure in a toast.
 */
final class Shoutcastradio_1594232103_a6274a94f2_TrackInfoErrorRunnable implements Runnable {

	Shoutcastradio_1594232103_a6274a94f2_TrackInfoErrorRunnable(Shoutcastradio_1594232103_a6274a94f2 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, com.mivorio.app400450.sixty.radio.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

	final Shoutcastradio_1594232103_a6274a94f2 owner;

}
