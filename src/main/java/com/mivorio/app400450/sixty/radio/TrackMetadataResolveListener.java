/*
 * Passes a resolved stream-metadata result to the activity to show for its audio item; on error,
 * it stores the returned HTML on the activity only for codes -3 and -1.
 */
package com.mivorio.app400450.sixty.radio;

final class TrackMetadataResolveListener implements StreamInfoTask.ResolveListener {
	private final Shoutcastradio_1594232369_2e03101aba activity;
	private final AudioItem item;
	
	TrackMetadataResolveListener(Shoutcastradio_1594232369_2e03101aba activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResolved(TrackMetadata trackMetadata) {
	    activity.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(String html, int error) {
	    if (error == -3 || error == -1) {
	    	activity.lastBadHtml = html;
	    }
	}
}
