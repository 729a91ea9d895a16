/*
 * A resolve listener that passes the metadata and the captured item to showTrackInfo on the outer
 * class when resolution succeeds. On an error it only records the url in lastBadUrl for codes -3
 * and -1, and other codes are ignored.
 */
package com.mivorio.app400450.sixty.radio;

/**
 * Forwards resolved metadata for the captured item to the outer class.
 */
final class Shoutcastradio_1594234275_3330790056_TrackInfoResolveListener implements StreamInfoTask.ResolveListener
{
	final Shoutcastradio_1594234275_3330790056 outer;
	final AudioItem item;

	Shoutcastradio_1594234275_3330790056_TrackInfoResolveListener(Shoutcastradio_1594234275_3330790056 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResolved(TrackMetadata metadata)
	{
		this.outer.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String url, int responseCode)
	{
		// Remember the URL for these error codes
		if ((responseCode == -3) || (responseCode == -1))
			this.outer.lastBadUrl = url;
	}
}
