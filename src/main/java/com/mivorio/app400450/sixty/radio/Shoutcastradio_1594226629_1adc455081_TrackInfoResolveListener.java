/*
 * Receives the outcome of a StreamInfoTask lookup for one AudioItem and passes it to the
 * Shoutcastradio_1594226629_1adc455081 activity. A result goes to showTrackInfo, while an error
 * can only update the activity's lastBadHtml.
 */
package com.mivorio.app400450.sixty.radio;

/**
 * Shows the resolved metadata for the captured item. An error keeps the failed response only for
 * codes -3 and -1.
 */
final class Shoutcastradio_1594226629_1adc455081_TrackInfoResolveListener implements StreamInfoTask.ResolveListener
{
	final Shoutcastradio_1594226629_1adc455081 activity;
	/**
	 * Fixed at construction, so onResolved always reports this item, whatever the activity holds
	 * later.
	 */
	final AudioItem item;

	Shoutcastradio_1594226629_1adc455081_TrackInfoResolveListener(Shoutcastradio_1594226629_1adc455081 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResolved(TrackMetadata metadata)
	{
		activity.showTrackInfo(item, metadata);
	}

	/**
	 * Any other code leaves the previously stored lastBadHtml unchanged.
	 */
	@Override
	public final void onError(String html, int code)
	{
		// Keep the response only for error codes -3 and -1
		if (code == -3 || code == -1)
			activity.lastBadHtml = html;
	}
}
