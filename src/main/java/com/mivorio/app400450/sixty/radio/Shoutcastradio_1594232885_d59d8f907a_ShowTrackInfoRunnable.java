/*
 * Runnable that opens dialog 2 for one AudioItem with no lookup data. It removes dialog 3 and
 * clears trackInfoTask and pendingTrackItem first, so the activity no longer holds the request.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594232885_d59d8f907a_ShowTrackInfoRunnable implements Runnable {
	final Shoutcastradio_1594232885_d59d8f907a activity;
	final AudioItem item;

	Shoutcastradio_1594232885_d59d8f907a_ShowTrackInfoRunnable(Shoutcastradio_1594232885_d59d8f907a activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
		// This fallback shows the same dialog as a successful lookup, with only the title and
		// description filled in and every metadata field blanked.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The scroll offset restarts at 0 and showingTrackInfo is set before showDialog(2).
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
