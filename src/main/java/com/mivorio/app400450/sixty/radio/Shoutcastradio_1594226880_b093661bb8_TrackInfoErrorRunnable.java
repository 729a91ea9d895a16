/*
 * Failure step for a Shoutcastradio_1594226880_b093661bb8 track info lookup. It only removes
 * dialog 3 and shows a toast, leaving pendingTask, pendingTrack and the trackInfo fields
 * untouched.
 */
package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

final class Shoutcastradio_1594226880_b093661bb8_TrackInfoErrorRunnable
	implements Runnable
{

	final Shoutcastradio_1594226880_b093661bb8 activity;

	Shoutcastradio_1594226880_b093661bb8_TrackInfoErrorRunnable(Shoutcastradio_1594226880_b093661bb8 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 and shows a long toast instead of the track info dialog.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
