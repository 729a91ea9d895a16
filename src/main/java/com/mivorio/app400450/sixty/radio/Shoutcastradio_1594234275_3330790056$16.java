package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594234275_3330790056$16 implements TrackInfoCallback
{
	final Shoutcastradio_1594234275_3330790056 outer;
	final AudioItem item;

	Shoutcastradio_1594234275_3330790056$16(Shoutcastradio_1594234275_3330790056 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Every field is filled before refreshTrackInfo and showDialog(2), so the dialog never shows
	 * values from an earlier track.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.outer.removeDialog(3);
		Shoutcastradio_1594234275_3330790056.access$5200(this.outer);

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

		this.outer.refreshTrackInfo();
		this.outer.showingTrackInfo = true;
		this.outer.refreshTrackInfoButtons();
		this.outer.showDialog(2);
	}
}
