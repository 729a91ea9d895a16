package com.mivorio.app400450.sixty.radio;

final class BasicTrackInfoRunnable implements Runnable {
	private final AudioItem item;
	private final Shoutcastradio_1594234352_271b5526c7 owner;

	BasicTrackInfoRunnable(Shoutcastradio_1594234352_271b5526c7 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same as a track info result but with no lookup: artist, album and year are always empty.
		this.owner.removeDialog(3);
		this.owner.currentTask = null;
		this.owner.pendingItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
