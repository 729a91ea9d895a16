/*
 * Runs when a track info lookup fails. Dialog 3 is removed and a long toast with the
 * unable_to_get_track_info text is shown, while the activity's track info fields and
 * showingTrackInfo stay untouched.
 */
package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports failure with a long toast. No results dialog is opened.
 */
final class Shoutcastradio_1594228212_4e6d5e42fe_TrackInfoErrorRunnable implements Runnable {

	final Shoutcastradio_1594228212_4e6d5e42fe activity;
	
	Shoutcastradio_1594228212_4e6d5e42fe_TrackInfoErrorRunnable(Shoutcastradio_1594228212_4e6d5e42fe activity) {
		this.activity = activity;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// 3: track info progress dialog
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
