/*
 * Runs after a track info lookup fails. Unlike the success path, it leaves infoTask, trackInfoItem
 * and every track info field on the owner unchanged.
 */
package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

final class Shoutcastradio_1594228670_ce8f049245_TrackInfoErrorRunnable implements Runnable {
	final Shoutcastradio_1594228670_ce8f049245 owner;
	
	Shoutcastradio_1594228670_ce8f049245_TrackInfoErrorRunnable(Shoutcastradio_1594228670_ce8f049245 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and reports the failure with a long toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
