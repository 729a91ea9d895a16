/*
 * Receives a TrackInfo result for one AudioItem and fills the Shoutcastradio_1594226880_b093661bb8
 * activity's track info fields before opening dialog 2. Title and description always come from the
 * item captured at construction, while artist, album and year come from the result when it is
 * non-null.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594226880_b093661bb8_TrackInfoLoadedCallback
	implements TrackInfoCallback
{

	final Shoutcastradio_1594226880_b093661bb8 activity;
	final AudioItem item;

	Shoutcastradio_1594226880_b093661bb8_TrackInfoLoadedCallback(Shoutcastradio_1594226880_b093661bb8 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo resolved)
	{
		// Dialog 3 is removed first, and the fields are filled before dialog 2 is shown.
		activity.removeDialog(3);
		// Both lookup references are cleared on every call, whether resolved is null or not.
		activity.pendingTask = null;
		activity.pendingTrack = null;
		activity.trackInfoTitle = item.title;
		if(resolved != null)
		{
			activity.trackInfoArtist = resolved.artist;
			activity.trackInfoAlbum = resolved.album;
			activity.trackInfoYear = resolved.year;
		} else
		{
			// A null result blanks artist, album and year, so values from the previous track never
			// carry over.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is blank on both branches.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		// showingTrackInfo is raised before showDialog(2), as on the fallback path.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
