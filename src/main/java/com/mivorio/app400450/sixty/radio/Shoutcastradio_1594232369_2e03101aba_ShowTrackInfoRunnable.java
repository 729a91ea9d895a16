/*
 * Runnable that finishes a track-info request on the activity without lookup data. It removes
 * dialog 3, releases metadataTask and pendingItem, fills the fields from the item, resets the
 * scroll offset and sets showingTrackInfo before showDialog(2).
 */
package com.mivorio.app400450.sixty.radio;

/**
 * Opens dialog 2 with only the item's title and description; the other fields are blanked. The
 * refresh is set up before the fields are filled.
 */
final class Shoutcastradio_1594232369_2e03101aba_ShowTrackInfoRunnable implements Runnable {
	private final Shoutcastradio_1594232369_2e03101aba activity;
	private final AudioItem item;
	
	Shoutcastradio_1594232369_2e03101aba_ShowTrackInfoRunnable(Shoutcastradio_1594232369_2e03101aba activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.metadataTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		// Empty strings rather than null, so no value from a previous item remains.
		activity.trackInfoArtist = ""; //$NON-NLS-1$
		activity.trackInfoAlbum = ""; //$NON-NLS-1$
		activity.trackInfoYear = ""; //$NON-NLS-1$
		activity.trackInfoShoutcast = ""; //$NON-NLS-1$
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
