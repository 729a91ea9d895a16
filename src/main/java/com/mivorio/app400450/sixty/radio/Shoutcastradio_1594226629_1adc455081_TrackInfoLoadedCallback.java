/*
 * Callback bound to one activity and item that runs once the lookup finishes. It removes dialog 3,
 * nulls pendingTask and pendingTrack, fills the six track fields, resets the scroll to zero, and
 * sets showingTrackInfo before calling showDialog(2).
 */
package com.mivorio.app400450.sixty.radio;

/**
 * Swaps dialog 3 for the track info dialog (2) once the lookup for the captured item finishes.
 */
final class Shoutcastradio_1594226629_1adc455081_TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Shoutcastradio_1594226629_1adc455081 activity;
	final AudioItem item;

	Shoutcastradio_1594226629_1adc455081_TrackInfoLoadedCallback(Shoutcastradio_1594226629_1adc455081 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		// Cleared first so fields from an earlier item do not remain on screen.
		activity.pendingTask = null;
		activity.pendingTrack = null;
		activity.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			// A non-null trackInfo is copied field by field as it is, so a null artist, album or
			// year inside it stays null.
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			// A null result shows blank fields instead of nulls.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Always blank on this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
