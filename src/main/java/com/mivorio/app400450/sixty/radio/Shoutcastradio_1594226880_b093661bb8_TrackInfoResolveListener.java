/*
 * Forwards a StreamInfoTask lookup result for one stored AudioItem to
 * Shoutcastradio_1594226880_b093661bb8.
 */
package com.mivorio.app400450.sixty.radio;

/**
 * Passes the resolved metadata, together with the item captured at creation, back to the activity.
 */
final class Shoutcastradio_1594226880_b093661bb8_TrackInfoResolveListener
	implements StreamInfoTask.ResolveListener
{

	final Shoutcastradio_1594226880_b093661bb8 activity;
	final AudioItem item;

	Shoutcastradio_1594226880_b093661bb8_TrackInfoResolveListener(Shoutcastradio_1594226880_b093661bb8 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResolved(TrackMetadata metadata)
	{
		// loadTrackInfo receives the item captured in the constructor together with the metadata.
		activity.loadTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int what)
	{
		// Only codes -3 and -1 keep the returned HTML; any other error code is ignored.
		if(what == -3 || what == -1)
			activity.lastBadHtml = html;
	}
}
