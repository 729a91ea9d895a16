/*
 * A Runnable that ends a failed track info request on the outer activity. Unlike the success
 * paths, it leaves infoTask, trackInfoItem and the trackInfo fields untouched.
 */
package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

final class Shoutcastradio_1594234275_3330790056_TrackInfoErrorRunnable implements Runnable
{
	final Shoutcastradio_1594234275_3330790056 outer;

	Shoutcastradio_1594234275_3330790056_TrackInfoErrorRunnable(Shoutcastradio_1594234275_3330790056 outer)
	{
		this.outer = outer;
	}

	/**
	 * Failure path: dismisses dialog 3 and shows a long toast in place of the track info dialog.
	 */
	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
