package com.mivorio.app400450.sixty.radio;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	private final AudioItem item;
	private final Shoutcastradio_1594234352_271b5526c7 owner;

	TrackInfoLoadedCallback(Shoutcastradio_1594234352_271b5526c7 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Fields are assigned after resetTrackInfoState() so the reset cannot clear them. Dialog 3
		// is removed before dialog 2 is shown.
		this.owner.removeDialog(3);
		Shoutcastradio_1594234352_271b5526c7.resetTrackInfoState(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		// A null trackInfo gives empty artist, album and year instead of leaving the previous
		// values.
		if(trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}

		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Shoutcastradio_1594234352_271b5526c7.updateTrackInfoViews(this.owner);
		this.owner.showingTrackInfo = true;
		Shoutcastradio_1594234352_271b5526c7.prepareTrackInfoDialog(this.owner);
		this.owner.showDialog(2);
	}
}
