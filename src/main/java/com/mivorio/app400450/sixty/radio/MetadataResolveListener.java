/*
 * Links a stream-info resolve for one audio item back to the player: resolved metadata goes to the
 * player's track-info fetch, and some errors leave their message on the player.
 */
package com.mivorio.app400450.sixty.radio;

final class MetadataResolveListener implements StreamInfoTask.ResolveListener {
	final Shoutcastradio_1594228967_3841f72c83 player;
	final AudioItem audioItem;

	MetadataResolveListener(Shoutcastradio_1594228967_3841f72c83 player, AudioItem audioItem)
	{
		this.player = player;
		this.audioItem = audioItem;
	}

	@Override
	public final void onError(String message, int err)
	{
		// Only error codes -3 and -1 store the message in lastBadHtml; any other code is ignored.
		if ((err == -3) || (err == -1))
			player.lastBadHtml = message;
	}

	@Override
	public final void onResolved(TrackMetadata m)
	{
		player.fetchTrackInfo(audioItem, m);
	}
}
