/*
 * Runnable for a failed lookup that holds only the activity, which is used both to remove dialog 3
 * and as the long Toast's Context; no track field changes.
 */
package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

final class Shoutcastradio_1594226629_1adc455081_TrackInfoErrorRunnable implements Runnable
{

	final Shoutcastradio_1594226629_1adc455081 activity;

	Shoutcastradio_1594226629_1adc455081_TrackInfoErrorRunnable(Shoutcastradio_1594226629_1adc455081 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 before telling the user the lookup failed.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
