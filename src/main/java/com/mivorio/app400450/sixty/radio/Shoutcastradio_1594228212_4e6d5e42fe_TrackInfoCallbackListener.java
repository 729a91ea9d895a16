/*
 * Handles the finished lookup for one AudioItem. It closes dialog 3 and drops the activity's
 * references to the task and the pending item. It then copies the item's title and description,
 * plus any looked-up artist, album and year, into the activity's track info fields and opens
 * dialog 2.
 */
package com.mivorio.app400450.sixty.radio;

/**
 * Fills the activity's track info fields from a lookup result and opens the results dialog.
 */
final class Shoutcastradio_1594228212_4e6d5e42fe_TrackInfoCallbackListener implements TrackInfoCallback {

	final Shoutcastradio_1594228212_4e6d5e42fe activity;
	final AudioItem item;
	
	Shoutcastradio_1594228212_4e6d5e42fe_TrackInfoCallbackListener(Shoutcastradio_1594228212_4e6d5e42fe activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// 3: track info progress dialog
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		
		// A null result still opens the results dialog, with artist, album and year blank rather
		// than null.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		// Cleared on both branches, whatever the result holds.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		// showDialog(2) runs the activity's create and prepare callbacks for the dialog before it
		// returns, so every field and this flag are set first.
		activity.showingTrackInfo = true;
		// 2: track info results dialog
		activity.showDialog(2);
	}
}
