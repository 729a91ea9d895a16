/*
 * Passes a StreamInfoTask result to the owner: resolved metadata goes to showTrackInfo along with
 * the audio item.
 */
package com.mivorio.app400450.sixty.radio;

final class TrackInfoResolveListener implements StreamInfoTask.ResolveListener
{
	final Shoutcastradio_1594226030_706753c92f owner;
	final AudioItem audioItem;

	TrackInfoResolveListener(Shoutcastradio_1594226030_706753c92f owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResolved(TrackMetadata metadata)
	{
		owner.showTrackInfo(audioItem, metadata);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only codes -3 and -1 keep the HTML in lastBadHtml; other codes leave it unchanged, and
		// nothing is shown.
		if (errorCode == -3 || errorCode == -1)
			owner.lastBadHtml = html;
	}
}
