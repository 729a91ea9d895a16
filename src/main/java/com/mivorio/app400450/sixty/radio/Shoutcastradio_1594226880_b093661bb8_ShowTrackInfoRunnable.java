/*
 * Shows dialog 2 in Shoutcastradio_1594226880_b093661bb8 for an AudioItem when no metadata is
 * available. Dialog 3 is removed, pendingTask and pendingTrack are cleared, the title and
 * description come from the item, and the remaining fields are set blank.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594226880_b093661bb8_ShowTrackInfoRunnable
	implements Runnable
{

	final Shoutcastradio_1594226880_b093661bb8 activity;
	final AudioItem item;

	Shoutcastradio_1594226880_b093661bb8_ShowTrackInfoRunnable(Shoutcastradio_1594226880_b093661bb8 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// This fallback fills the same fields as the resolved path with blank artist, album and
		// year.
		activity.pendingTask = null;
		activity.pendingTrack = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		// showingTrackInfo is set just before showDialog(2), matching the loaded-callback path.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
