package com.mivorio.app400450.sixty.radio;

/**
 * Replaces dialog 3 with dialog 2 once track info arrives. A null result shows blank artist, album
 * and year.
 */
final class TrackInfoDialogCallback implements TrackInfoCallback
{
	final Shoutcastradio_1594226030_706753c92f owner;
	final AudioItem audioItem;

	TrackInfoDialogCallback(Shoutcastradio_1594226030_706753c92f owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.loadTask = null;
		owner.pendingItem = null;
		// The fields are filled before the scroll position is reset and dialog 2 is shown.
		// The title and description always come from the audio item.
		owner.trackInfoTitle = audioItem.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
