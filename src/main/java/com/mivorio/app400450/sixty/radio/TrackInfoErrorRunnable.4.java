package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports failure with a long toast. No results dialog is opened.
 */
final class TrackInfoErrorRunnable implements Runnable {

	final AudioPlayerActivity activity;
	
	TrackInfoErrorRunnable(AudioPlayerActivity activity) {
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
