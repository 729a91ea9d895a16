/*
 * Handles the result of a TrackInfo lookup for one AudioItem captured at construction and shows it
 * in the activity's dialog 2. Title and description come from the item whatever the result, and
 * metadataTask and pendingItem are cleared so the activity no longer holds the finished request.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594232369_2e03101aba_TrackInfoDialogCallback implements TrackInfoCallback {
	private final Shoutcastradio_1594232369_2e03101aba activity;
	private final AudioItem item;

	Shoutcastradio_1594232369_2e03101aba_TrackInfoDialogCallback(Shoutcastradio_1594232369_2e03101aba activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	/**
	 * A null result still opens dialog 2, with artist, album and year blanked. Dialog 3 is removed
	 * and the monitor stopped first.
	 */
	@Override
	public final void onTrackInfo(TrackInfo result) {
		activity.removeDialog(3);
		activity.metadataTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;

		if (result != null) {
			// Copied unchanged; a null field inside a non-null result stays null.
			activity.trackInfoArtist = result.artist;
			activity.trackInfoAlbum = result.album;
			activity.trackInfoYear = result.year;
		} else {
			activity.trackInfoArtist = ""; //$NON-NLS-1$
			activity.trackInfoAlbum = ""; //$NON-NLS-1$
			activity.trackInfoYear = ""; //$NON-NLS-1$
		}
		activity.trackInfoShoutcast = ""; //$NON-NLS-1$
		activity.trackInfoDescription = item.description;

		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
