/*
 * A callback that receives the fetched TrackInfo for one AudioItem, writes it into the owner's
 * trackInfo fields and opens dialog 2. currentTask and pendingItem are cleared so the request
 * counts as done. Title and description always come from item, and trackInfoShoutcast is blanked
 * on both branches.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594234352_271b5526c7_TrackInfoLoadedCallback implements TrackInfoCallback {
	private final AudioItem item;
	private final Shoutcastradio_1594234352_271b5526c7 owner;

	Shoutcastradio_1594234352_271b5526c7_TrackInfoLoadedCallback(Shoutcastradio_1594234352_271b5526c7 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.owner.removeDialog(3);
		this.owner.currentTask = null;
		this.owner.pendingItem = null;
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
		// The scroll offset resets to 0, and showingTrackInfo is set before the dialog is shown.
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
