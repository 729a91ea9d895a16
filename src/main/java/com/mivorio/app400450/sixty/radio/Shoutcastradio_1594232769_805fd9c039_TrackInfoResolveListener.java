/*
 * Callback for a StreamInfoTask started for one AudioItem. A resolve passes that item and the
 * metadata to showTrackInfoDialog; an error never opens a dialog and at most stores the string in
 * lastBadHtml.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594232769_805fd9c039_TrackInfoResolveListener
    implements StreamInfoTask.ResolveListener {
    final Shoutcastradio_1594232769_805fd9c039 activity;
    final AudioItem item;

    Shoutcastradio_1594232769_805fd9c039_TrackInfoResolveListener(Shoutcastradio_1594232769_805fd9c039 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResolved(TrackMetadata trackmetadata) {
        // The metadata is passed through unchanged.
        activity.showTrackInfoDialog(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the string in lastBadHtml; other error codes are ignored.
        if(i == -3 || i == -1)
            activity.lastBadHtml = s;
    }
}
