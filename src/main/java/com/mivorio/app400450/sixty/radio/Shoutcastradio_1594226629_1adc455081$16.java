package com.mivorio.app400450.sixty.radio;

/**
 * Swaps dialog 3 for the track info dialog (2) once the lookup for the captured item finishes.
 */
final class Shoutcastradio_1594226629_1adc455081$16 implements TrackInfoCallback
{
	final Shoutcastradio_1594226629_1adc455081 activity;
	final AudioItem item;

	Shoutcastradio_1594226629_1adc455081$16(Shoutcastradio_1594226629_1adc455081 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		// Cleared first so fields from an earlier item do not remain on screen.
		activity.clearTrackInfoState();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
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
		activity.updateNowPlayingUi();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
