/*
 * Fills the owner's track-info fields from the item and an optional TrackInfo. It then clears the
 * lookup fields, resets the scroll offset and shows dialog 2 in place of dialog 3.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594225026_353784debe_ShowTrackInfoCallback implements TrackInfoCallback
{
	final Shoutcastradio_1594225026_353784debe owner;
	final AudioItem item;
	Shoutcastradio_1594225026_353784debe_ShowTrackInfoCallback(Shoutcastradio_1594225026_353784debe owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.gettingTrackInfo = null;
		owner.trackInfoTitle = item.title;
		// A null trackInfo is accepted; artist, album and year then become empty strings, so
		// values from an earlier track are not shown.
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
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
