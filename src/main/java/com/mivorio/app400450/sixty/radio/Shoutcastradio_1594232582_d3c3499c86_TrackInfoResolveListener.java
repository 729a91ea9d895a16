/*
 * Receives the outcome of a StreamInfoTask for one AudioItem and forwards it to the activity. A
 * resolve hands item and metadata to prepareTrackInfo; an error shows nothing and only updates
 * lastBadHtml for two codes.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594232582_d3c3499c86_TrackInfoResolveListener implements StreamInfoTask.ResolveListener {
    final Shoutcastradio_1594232582_d3c3499c86 activity;
    /**
     * The item the lookup was started for, fixed at construction and passed back on success.
     */
    final AudioItem item;

    Shoutcastradio_1594232582_d3c3499c86_TrackInfoResolveListener(Shoutcastradio_1594232582_d3c3499c86 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override // StreamInfoTask.ResolveListener
    public final void onResolved(TrackMetadata metaData) {
        // Forwards the captured item together with the fetched metadata.
        this.activity.prepareTrackInfo(this.item, metaData);
    }

    @Override // StreamInfoTask.ResolveListener
    public final void onError(String rawHTML, int statusCode) {
        // Only status codes -3 and -1 keep the raw response. Other codes leave lastBadHtml as it
        // was.
        if (statusCode == -3 || statusCode == -1) {
            this.activity.lastBadHtml = rawHTML;
        }
    }
}
