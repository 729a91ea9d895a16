/*
 * Handles a failed track info lookup on the player. Dialog 3 is removed first, then a long toast
 * shows the unable_to_get_track_info string, and no other player state changes.
 */
package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched.
 */
final class Shoutcastradio_1594228967_3841f72c83_TrackInfoErrorRunnable
	implements Runnable
{
	final Shoutcastradio_1594228967_3841f72c83 player;

	Shoutcastradio_1594228967_3841f72c83_TrackInfoErrorRunnable(Shoutcastradio_1594228967_3841f72c83 player)
	{
		this.player = player;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
