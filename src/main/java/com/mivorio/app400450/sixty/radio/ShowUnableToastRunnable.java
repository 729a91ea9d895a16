/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * leaving the other track-info fields untouched.
 */
package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

final class ShowUnableToastRunnable implements Runnable
{
	final Shoutcastradio_1594226030_706753c92f owner;

	ShowUnableToastRunnable(Shoutcastradio_1594226030_706753c92f owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
