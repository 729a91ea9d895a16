/*
 * Callback for a StreamInfoTask started for one AudioItem: a resolve hands that item and its
 * metadata to showTrackInfo, and an error opens nothing, at most recording the response in
 * lastTrackHtml.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594232885_d59d8f907a_TrackInfoResolveListener implements StreamInfoTask.ResolveListener {
	final Shoutcastradio_1594232885_d59d8f907a activity;
	final AudioItem item;

	Shoutcastradio_1594232885_d59d8f907a_TrackInfoResolveListener(Shoutcastradio_1594232885_d59d8f907a activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onResolved(TrackMetadata metadata)
	{
		// Metadata passed through unchanged.
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String response, int code)
	{
		// Only responses with code -3 or -1 are kept in lastTrackHtml. Responses with any other
		// code are dropped.
		if ((code == -3) || (code == -1))
			activity.lastTrackHtml = response;
	}
}
