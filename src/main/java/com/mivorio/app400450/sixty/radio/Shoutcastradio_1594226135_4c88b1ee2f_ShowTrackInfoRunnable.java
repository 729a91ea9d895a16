/*
 * Runnable that closes dialog 3 and opens dialog 2 for the captured item with only its title and
 * description. It first nulls currentTask and pendingItem, blanks the other four fields and resets
 * the scroll to zero.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594226135_4c88b1ee2f_ShowTrackInfoRunnable implements Runnable {
	
	final Shoutcastradio_1594226135_4c88b1ee2f activity;
	
	final AudioItem audioItem;
	
	Shoutcastradio_1594226135_4c88b1ee2f_ShowTrackInfoRunnable(final Shoutcastradio_1594226135_4c88b1ee2f activity, final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.currentTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
