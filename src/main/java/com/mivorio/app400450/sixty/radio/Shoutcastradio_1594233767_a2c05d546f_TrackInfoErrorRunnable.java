/*
 * A Runnable for a failed track info lookup: it removes dialog 3 and shows a long
 * unable_to_get_track_info toast. It does not clear trackInfoTask or pendingTrack.
 */
package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

final class Shoutcastradio_1594233767_a2c05d546f_TrackInfoErrorRunnable implements Runnable {
	final Shoutcastradio_1594233767_a2c05d546f outer;	
	
    Shoutcastradio_1594233767_a2c05d546f_TrackInfoErrorRunnable(Shoutcastradio_1594233767_a2c05d546f activity) {
		outer = activity;
	}

	@Override
	public final void run() {
        outer.removeDialog(3);
        // Only dialog 3 is removed, and the trackInfo fields keep their earlier values.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
