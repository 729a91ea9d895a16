/*
 * Passes a StreamInfoTask result to the owner: resolved metadata goes to owner.showTrackInfo with
 * the item.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594225026_353784debe_TrackInfoResolveListener implements StreamInfoTask.ResolveListener
{
	final Shoutcastradio_1594225026_353784debe owner;
	final AudioItem item;
	Shoutcastradio_1594225026_353784debe_TrackInfoResolveListener(Shoutcastradio_1594225026_353784debe owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onResolved(TrackMetadata result)
	{
		owner.showTrackInfo(item, result);
	}
	@Override
	public final void onError(String html, int status)
	{
		// Only statuses -3 and -1 store the returned HTML in lastBadHtml; other error statuses
		// change nothing.
		switch (status)
		{
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}
}
