package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

final class Shoutcastradio_1594226135_4c88b1ee2f_TrackInfoErrorRunnable implements Runnable {
	
	final Shoutcastradio_1594226135_4c88b1ee2f this0;

	Shoutcastradio_1594226135_4c88b1ee2f_TrackInfoErrorRunnable(Shoutcastradio_1594226135_4c88b1ee2f this0) {
		this.this0 = this0;
	}

	@Override
	public final void run() {
		this0.removeDialog(3);
		Toast.makeText(this0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
