/*
 * Callback bound to one AudioItem that handles a finished lookup. It removes dialog 3 and nulls
 * currentTask and pendingItem. It fills title and description from the item and artist, album and
 * year from albumInfo, then resets the scroll to zero and shows dialog 2 after setting
 * showingTrackInfo.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594226135_4c88b1ee2f_TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final Shoutcastradio_1594226135_4c88b1ee2f activity;

	final AudioItem audioItem;
	
	Shoutcastradio_1594226135_4c88b1ee2f_TrackInfoLoadedCallback(final Shoutcastradio_1594226135_4c88b1ee2f activity, final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo albumInfo) {
		// A null albumInfo blanks artist, album and year. All fields are set before dialog 2 is
		// shown.
		activity.removeDialog(3);
		activity.currentTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = this.audioItem.title;
		if(albumInfo != null) {
			// Fields of a non-null albumInfo are copied as they are, so a null field inside it
			// stays null.
			activity.trackInfoArtist = albumInfo.artist;
			activity.trackInfoAlbum = albumInfo.album;
			activity.trackInfoYear = albumInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.audioItem.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
