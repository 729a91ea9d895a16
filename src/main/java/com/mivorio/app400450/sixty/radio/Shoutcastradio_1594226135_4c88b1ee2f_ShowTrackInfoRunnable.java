package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594226135_4c88b1ee2f_ShowTrackInfoRunnable implements Runnable {
	
	final Shoutcastradio_1594226135_4c88b1ee2f this0;
	
	final AudioItem audioItem;
	
	Shoutcastradio_1594226135_4c88b1ee2f_ShowTrackInfoRunnable(final Shoutcastradio_1594226135_4c88b1ee2f this0, final AudioItem audioItem) {
		this.this0 = this0;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		this0.removeDialog(3);
		this0.currentTask = null;
		this0.pendingItem = null;
		this0.trackInfoTitle = audioItem.title;
		this0.trackInfoArtist = "";
		this0.trackInfoAlbum = "";
		this0.trackInfoYear = "";
		this0.trackInfoShoutcast = "";
		this0.trackInfoDescription = audioItem.description;
		this0.trackInfoScrollY = 0;
		this0.showingTrackInfo = true;
		this0.showDialog(2);
	}
}
