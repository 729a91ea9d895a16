package com.mivorio.app400450.sixty.radio;

/**
 * Forwards the resolved metadata for this item to the activity.
 */
final class TrackMetadataResolveListener implements StreamInfoTask.ResolveListener {

	final AudioPlayerActivity activity;
	final AudioItem item;

	TrackMetadataResolveListener(AudioPlayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onResolved(TrackMetadata trackMetadata) {
		AudioPlayerActivity.onTrackInfoReady(activity, item, trackMetadata);
	}

	@Override
	public void onError(String html, int responseCode) {
		// Only response codes -3 and -1 keep the returned html on the activity. Every other error
		// is dropped.
		if (responseCode == -3 || responseCode == -1) {
			activity.lastBadHtml = html;
		}
	}
}
