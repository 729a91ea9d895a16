/*
 * Receives fetched track info for one audio item and shows it. It closes dialog 3, clears the
 * player's pending task and item, fills the player's track-info fields, and opens dialog 2
 * scrolled to the top.
 */
package com.mivorio.app400450.sixty.radio;

final class TrackInfoLoadListener
	implements TrackInfoCallback
{
	final Shoutcastradio_1594228967_3841f72c83 player;
	final AudioItem audioItem;

	TrackInfoLoadListener(Shoutcastradio_1594228967_3841f72c83 player, AudioItem item)
	{
		this.player = player;
		audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		player.removeDialog(3);
		player.pendingTask = null;
		player.pendingItem = null;
		player.trackInfoTitle = audioItem.title;
		// A null result leaves artist, album and year empty, the same as ResetTrackInfoRunnable;
		// the Shoutcast text is cleared in both cases.
		if (trackInfo != null) {
			player.trackInfoArtist = trackInfo.artist;
			player.trackInfoAlbum = trackInfo.album;
			player.trackInfoYear = trackInfo.year;
		}
		else {
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = audioItem.description;
		player.trackInfoScrollY = 0;
		player.showingTrackInfo = true;
		player.showDialog(2);
	}
}
