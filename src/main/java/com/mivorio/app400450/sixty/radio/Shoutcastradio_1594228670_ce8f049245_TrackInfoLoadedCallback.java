/*
 * Completes a track info lookup for the captured item. The owner's track info fields get the
 * item's title and description plus the result's artist, album and year. The Shoutcast field and
 * scroll position are reset, and dialog 2 opens with showingTrackInfo already true.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594228670_ce8f049245_TrackInfoLoadedCallback implements TrackInfoCallback {
	final Shoutcastradio_1594228670_ce8f049245 owner;
	final AudioItem item;
	
	Shoutcastradio_1594228670_ce8f049245_TrackInfoLoadedCallback(Shoutcastradio_1594228670_ce8f049245 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo i) {
		// Dialog 3 is dismissed and the finished lookup dropped before dialog 2 is shown.
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackInfoItem = null;
		// Taken from the item in both branches; the result never supplies the title.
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
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
