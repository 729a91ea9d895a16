/*
 * Failure path of a track-info lookup: a long toast shown with the activity as context.
 * trackInfoTask, pendingTrackItem and the track-info fields are left unchanged.
 */
package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

final class Shoutcastradio_1594232885_d59d8f907a_TrackInfoErrorRunnable implements Runnable {
	final Shoutcastradio_1594232885_d59d8f907a activity;

	Shoutcastradio_1594232885_d59d8f907a_TrackInfoErrorRunnable(Shoutcastradio_1594232885_d59d8f907a activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// The dialog is removed before the toast so the failure message is not left behind it.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
