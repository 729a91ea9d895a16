/*
 * A callback that copies a fetched TrackInfo and its AudioItem into the outer activity's trackInfo
 * fields and opens dialog 2. Dialog 3 is removed and infoTask and trackInfoItem are cleared first.
 * Artist, album and year come from info when it is non-null and are blanked otherwise, while title
 * and description always come from item.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594234275_3330790056_TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Shoutcastradio_1594234275_3330790056 outer;
	final AudioItem item;

	Shoutcastradio_1594234275_3330790056_TrackInfoLoadedCallback(Shoutcastradio_1594234275_3330790056 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Every field is filled before showDialog(2), so the dialog never shows
	 * values from an earlier track.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.outer.removeDialog(3);
		this.outer.infoTask = null;
		this.outer.trackInfoItem = null;

		this.outer.trackInfoTitle = this.item.title;
		if (info != null)
		{
			this.outer.trackInfoArtist = info.artist;
			this.outer.trackInfoAlbum = info.album;
			this.outer.trackInfoYear = info.year;
		}
		else
		{
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;

		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
