/*
 * Listener tied to one activity and AudioItem. onResolved forwards the captured item and metadata
 * to showTrackInfo, and onError can only change lastBadHtml.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594226135_4c88b1ee2f_TrackInfoResolveListener implements StreamInfoTask.ResolveListener {
	
	final Shoutcastradio_1594226135_4c88b1ee2f activity;

	final AudioItem audioItem;

	Shoutcastradio_1594226135_4c88b1ee2f_TrackInfoResolveListener(Shoutcastradio_1594226135_4c88b1ee2f activity,
			final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onError(String html, int error) {
		// Only error codes -3 and -1 keep the response in lastBadHtml; other errors leave the
		// previous value in place.
		if(error == -3 || error == -1) // keep the response of these errors
			activity.lastBadHtml = html;
	}

	@Override
	public final void onResolved(final TrackMetadata metadata) {
		// The item passed is the one captured at construction, and the metadata is forwarded
		// without a check.
		activity.showTrackInfo(audioItem, metadata);
	}
}
