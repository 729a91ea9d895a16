/*
 * A Runnable used when a track info lookup fails; it leaves currentTask, pendingItem and the
 * trackInfo fields on the owner as they were.
 */
package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

final class Shoutcastradio_1594234352_271b5526c7_TrackInfoErrorRunnable implements Runnable {
	private final Shoutcastradio_1594234352_271b5526c7 owner;

	Shoutcastradio_1594234352_271b5526c7_TrackInfoErrorRunnable(Shoutcastradio_1594234352_271b5526c7 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and shows only a toast; no track info dialog opens.
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
