/*
 * Carries one AudioItem and its activity into a stream info resolve. A successful resolve shows
 * track info for that item through showTrackInfo, and an error can only update lastBadUrl.
 */
package com.mivorio.app400450.sixty.radio;

/**
 * Callback bound to the activity and the AudioItem being resolved.
 */
final class Shoutcastradio_1594228332_ea62761dfe_TrackInfoResolveListener implements StreamInfoTask.ResolveListener {

    final Shoutcastradio_1594228332_ea62761dfe activity;
    final AudioItem item;

    Shoutcastradio_1594228332_ea62761dfe_TrackInfoResolveListener(Shoutcastradio_1594228332_ea62761dfe activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResolved(TrackMetadata metadata) {
        // Passes the resolved metadata along with the captured AudioItem.
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 record the failing URL in lastBadUrl; every other code is ignored.
        switch(i) {
            case -3: 
            case -1: 
                activity.lastBadUrl = s;
                break;

            default:
                // Both the break above and this return end the method with no further work; the
                // switch only decides whether lastBadUrl is written.
                return;
        }
    }
}
