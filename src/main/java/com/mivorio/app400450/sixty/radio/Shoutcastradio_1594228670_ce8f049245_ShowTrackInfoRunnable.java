/*
 * Opens dialog 2 for an item using only its own title and description. It removes dialog 3, clears
 * infoTask and trackInfoItem on the owner, blanks artist, album, year and the Shoutcast field,
 * zeroes the scroll position and sets showingTrackInfo before showing the dialog.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594228670_ce8f049245_ShowTrackInfoRunnable implements Runnable {
	final Shoutcastradio_1594228670_ce8f049245 owner;
	final AudioItem item;
	
	Shoutcastradio_1594228670_ce8f049245_ShowTrackInfoRunnable(Shoutcastradio_1594228670_ce8f049245 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the dialog with only the item's title and description, clearing every other field,
		// without waiting for track info.
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);		
	}
}
