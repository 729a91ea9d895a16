package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594226880_b093661bb8$17
	implements Runnable
{

	final Shoutcastradio_1594226880_b093661bb8 this$0;
	final AudioItem val$item;

	Shoutcastradio_1594226880_b093661bb8$17(Shoutcastradio_1594226880_b093661bb8 activity, AudioItem item)
	{
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// This fallback fills the same fields as the resolved path with blank artist, album and
		// year.
		this$0.pendingTask = null;
		this$0.pendingTrack = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
