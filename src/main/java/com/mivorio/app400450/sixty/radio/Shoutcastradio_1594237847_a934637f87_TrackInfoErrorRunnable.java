/*
 * Shows the unable_to_get_track_info string in a long toast when the outer object's track-info
 * load fails; unlike the success path, no dialog 2 is opened.
 */
package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

final class Shoutcastradio_1594237847_a934637f87_TrackInfoErrorRunnable
  implements Runnable
{
	final Shoutcastradio_1594237847_a934637f87 outer;
    Shoutcastradio_1594237847_a934637f87_TrackInfoErrorRunnable(Shoutcastradio_1594237847_a934637f87 outer)
    {
		super();
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		 outer.removeDialog(3);
	      // Must run on a thread with a Looper, as Toast requires. Dialog 3 is closed first.
	      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		
	}
}
