/*
 * Opens dialog 2 for an item without using any lookup result. Dialog 3 is removed, the activity's
 * infoTask and pendingItem references are cleared, and the track info fields are set from the
 * item's title and description alone.
 */
package com.mivorio.app400450.sixty.radio;

/**
 * Opens the results dialog showing only the item's own title and description, with every looked-up
 * field blank.
 */
final class Shoutcastradio_1594228212_4e6d5e42fe_TrackInfoResetRunnable implements Runnable {

	final Shoutcastradio_1594228212_4e6d5e42fe activity;
	final AudioItem item;
	
	Shoutcastradio_1594228212_4e6d5e42fe_TrackInfoResetRunnable(Shoutcastradio_1594228212_4e6d5e42fe activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// 3: track info progress dialog
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		// Set before showDialog(2), which runs the dialog's create and prepare callbacks before
		// returning.
		activity.showingTrackInfo = true;
		// 2: track info results dialog
		activity.showDialog(2);
	}
}
