/*
 * Applies a finished TrackInfo lookup to the AudioItem captured at construction and shows it in
 * dialog 2. Dialog 3 is removed and trackInfoTask and pendingTrackItem are cleared before any
 * field is filled; title and description always come from the item.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594232885_d59d8f907a_TrackInfoLoadedCallback implements TrackInfoCallback {
	final Shoutcastradio_1594232885_d59d8f907a activity;
	final AudioItem item;

	Shoutcastradio_1594232885_d59d8f907a_TrackInfoLoadedCallback(Shoutcastradio_1594232885_d59d8f907a activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// A null trackInfo blanks artist, album and year, so the dialog shows only the item's
		// title and description. showingTrackInfo is set before the dialog is shown.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;

		activity.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			// A non-null result is copied unchanged, so a null field inside it stays null.
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Always blank here.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
