/*
 * Failure path for Shoutcastradio_1594237938_8e35b87295's track-info lookup; Toast.makeText needs
 * a thread with a Looper, so this runnable has to run on one, such as the main thread.
 */
package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure in a long toast. It does not open dialog 2.
 */
final class Shoutcastradio_1594237938_8e35b87295_TrackInfoErrorRunnable implements Runnable {
	final Shoutcastradio_1594237938_8e35b87295 activity;

	Shoutcastradio_1594237938_8e35b87295_TrackInfoErrorRunnable(Shoutcastradio_1594237938_8e35b87295 activity)
	{
	    this.activity = activity;
	}

	@Override
	public final void run()
    {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
