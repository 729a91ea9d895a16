/*
 * Listens for the result of resolving one AudioItem's stream info. Success hands the metadata and
 * that item to showTrackInfo, and failure may keep the returned html on the activity.
 */
package com.mivorio.app400450.sixty.radio;

/**
 * Forwards the resolved metadata for this item to the activity.
 */
final class Shoutcastradio_1594228212_4e6d5e42fe_TrackMetadataResolveListener implements StreamInfoTask.ResolveListener {

	final Shoutcastradio_1594228212_4e6d5e42fe activity;
	/**
	 * The item passed to showTrackInfo, fixed when the listener is created.
	 */
	final AudioItem item;

	Shoutcastradio_1594228212_4e6d5e42fe_TrackMetadataResolveListener(Shoutcastradio_1594228212_4e6d5e42fe activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onResolved(TrackMetadata trackMetadata) {
		activity.showTrackInfo(item, trackMetadata);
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
