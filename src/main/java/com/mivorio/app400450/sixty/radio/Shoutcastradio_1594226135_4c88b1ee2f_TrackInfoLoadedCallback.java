package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594226135_4c88b1ee2f_TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final Shoutcastradio_1594226135_4c88b1ee2f this0;

	final AudioItem audioItem;
	
	Shoutcastradio_1594226135_4c88b1ee2f_TrackInfoLoadedCallback(final Shoutcastradio_1594226135_4c88b1ee2f this0, final AudioItem audioItem) {
		this.this0 = this0;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo albumInfo) {
		// A null albumInfo blanks artist, album and year. All fields are set before dialog 2 is
		// shown.
		this0.removeDialog(3);
		this0.currentTask = null;
		this0.pendingItem = null;
		this0.trackInfoTitle = this.audioItem.title;
		if(albumInfo != null) {
			this0.trackInfoArtist = albumInfo.artist;
			this0.trackInfoAlbum = albumInfo.album;
			this0.trackInfoYear = albumInfo.year;
		} else {
			this0.trackInfoArtist = "";
			this0.trackInfoAlbum = "";
			this0.trackInfoYear = "";
		}
		this0.trackInfoShoutcast = "";
		this0.trackInfoDescription = this.audioItem.description;
		this0.trackInfoScrollY = 0;
		this0.showingTrackInfo = true;
		this0.showDialog(2);
	}
}
