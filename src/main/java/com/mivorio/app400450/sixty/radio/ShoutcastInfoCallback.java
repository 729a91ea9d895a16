/*
 * Passes the result of a stream info lookup for one audio item to the owner's track info display,
 * using empty metadata when the lookup reports an error.
 */
package com.mivorio.app400450.sixty.radio;

final class ShoutcastInfoCallback implements StreamInfoTask.ResolveListener {
	private final AudioItem item;
	private final Shoutcastradio_1594234352_271b5526c7 owner;

	ShoutcastInfoCallback(Shoutcastradio_1594234352_271b5526c7 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(String bad_html, int httpStatusCode) {
		// Only status codes -3 and -1 keep the HTML on the owner; every error still shows track
		// info.
		if(httpStatusCode == -3 || httpStatusCode == -1) {
			this.owner.lastBadHtml = bad_html;
		}
		this.owner.showTrackInfo(this.item, TrackMetadata.empty());
	}

	@Override
	public final void onResolved(TrackMetadata metadata) {
		this.owner.showTrackInfo(this.item, metadata);
	}
}
