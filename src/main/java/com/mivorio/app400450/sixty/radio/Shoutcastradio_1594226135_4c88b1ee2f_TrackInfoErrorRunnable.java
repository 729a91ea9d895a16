/*
 * Runnable for the failure path: it removes dialog 3 and shows a long Toast with the activity as
 * Context, leaving all track fields as they were.
 */
package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

final class Shoutcastradio_1594226135_4c88b1ee2f_TrackInfoErrorRunnable implements Runnable {
	
	final Shoutcastradio_1594226135_4c88b1ee2f activity;

	Shoutcastradio_1594226135_4c88b1ee2f_TrackInfoErrorRunnable(Shoutcastradio_1594226135_4c88b1ee2f activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
