package com.mivorio.app400450.sixty.radio;

final class TrackInfoDialogCallback implements TrackInfoCallback {
	final Shoutcastradio_1594228670_ce8f049245 owner;
	final AudioItem item;
	
	TrackInfoDialogCallback(Shoutcastradio_1594228670_ce8f049245 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo i) {
		// Dialog 3 is dismissed and the pending runnables removed, so none of them fires after
		// dialog 2 is shown.
		owner.removeDialog(3);
		owner.removeLoadingTitleRunnable();
		owner.trackInfoTitle = item.title;
		if (i != null) {
			owner.trackInfoArtist = i.artist;
			owner.trackInfoAlbum = i.album;
			owner.trackInfoYear = i.year;
		}
		else {
			// Empty strings overwrite values left from a previously shown track.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";					
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.removeTrackInfoDialogRunnable();
		owner.showDialog(2);
	}
}
