/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * owner as the Context.
 */
package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

final class Shoutcastradio_1594224941_c196bdc0d9_UnableToGetTrackInfoRunnable implements Runnable
{
	final Shoutcastradio_1594224941_c196bdc0d9 owner;
	Shoutcastradio_1594224941_c196bdc0d9_UnableToGetTrackInfoRunnable(Shoutcastradio_1594224941_c196bdc0d9 owner)
	{
		this.owner = owner;
	}
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}
}
