/*
 * Failure path of a track-info request: dialog 3 goes away and the unable_to_get_track_info
 * message appears, while metadataTask, pendingItem and the track-info fields stay as they were.
 */
package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast; both need the UI thread.
 */
final class Shoutcastradio_1594232369_2e03101aba_TrackInfoErrorRunnable implements Runnable {
	private final Shoutcastradio_1594232369_2e03101aba activity;
	
	Shoutcastradio_1594232369_2e03101aba_TrackInfoErrorRunnable(Shoutcastradio_1594232369_2e03101aba activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
