package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594226880_b093661bb8$16
	implements TrackInfoCallback
{

	final Shoutcastradio_1594226880_b093661bb8 this$0;
	final AudioItem val$item;

	Shoutcastradio_1594226880_b093661bb8$16(Shoutcastradio_1594226880_b093661bb8 activity, AudioItem item)
	{
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo resolved)
	{
		// Dialog 3 is removed first, and the fields are filled before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		this$0.pendingTrack = null;
		this$0.trackInfoTitle = val$item.title;
		if(resolved != null)
		{
			this$0.trackInfoArtist = resolved.artist;
			this$0.trackInfoAlbum = resolved.album;
			this$0.trackInfoYear = resolved.year;
		} else
		{
			// A null result blanks artist, album and year, so values from the previous track never
			// carry over.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
