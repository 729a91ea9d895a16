/*
 * Reports one stream info resolve back to its owner. Resolved metadata goes to showShoutcastInfo
 * with the item captured at construction, and an error can only set lastHtml.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594228670_ce8f049245_TrackInfoResolveListener implements StreamInfoTask.ResolveListener {
	final Shoutcastradio_1594228670_ce8f049245 owner;
	final AudioItem item;
	
	Shoutcastradio_1594228670_ce8f049245_TrackInfoResolveListener(Shoutcastradio_1594228670_ce8f049245 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResolved(TrackMetadata metadata) {
		owner.showShoutcastInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int responseCode) {
		// Only codes -3 and -1 keep the returned html on the owner; other errors are ignored here.
		if (responseCode == -3 || 
				responseCode == -1) {
			// Replaces whatever html an earlier error left.
			owner.lastHtml = html;
		}
	}
}
