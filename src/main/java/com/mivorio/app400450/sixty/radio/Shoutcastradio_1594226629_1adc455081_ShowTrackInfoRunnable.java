/*
 * Runnable bound to one activity and item. It removes dialog 3, nulls pendingTask and
 * pendingTrack, fills title and description from the item and blanks the rest. It then resets the
 * scroll to zero and sets showingTrackInfo before showDialog(2).
 */
package com.mivorio.app400450.sixty.radio;

/**
 * Fallback that opens the track info dialog with only the item's own title and description. All
 * other fields are blank.
 */
final class Shoutcastradio_1594226629_1adc455081_ShowTrackInfoRunnable implements Runnable
{
	final Shoutcastradio_1594226629_1adc455081 activity;
	final AudioItem item;

	Shoutcastradio_1594226629_1adc455081_ShowTrackInfoRunnable(Shoutcastradio_1594226629_1adc455081 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.pendingTrack = null;
		// item must be non-null, since its title and description are read without a check.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
