/*
 * Callback for a StreamInfoTask started for one AudioItem. A resolve hands that item and its
 * metadata to showTrackInfo; an error never opens a dialog and only stores the html in lastBadHtml
 * for two codes.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594233292_ea78669e7f_TrackInfoResolveListener implements StreamInfoTask.ResolveListener {
    final Shoutcastradio_1594233292_ea78669e7f activity;
    final AudioItem item;

    Shoutcastradio_1594233292_ea78669e7f_TrackInfoResolveListener(Shoutcastradio_1594233292_ea78669e7f activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResolved(TrackMetadata metadata) {
        // The captured item goes along with the unchanged metadata.
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int error) {
        // Only error codes -3 and -1 keep the returned html. Other failures leave lastBadHtml
        // unchanged.
        if (error == -3 || error == -1) {
            activity.lastBadHtml = html;
        }
    }
}
