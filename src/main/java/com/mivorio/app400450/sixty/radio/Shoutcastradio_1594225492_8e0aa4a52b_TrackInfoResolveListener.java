/*
 * Listener bound to one activity and AudioItem. onResolved forwards that captured item with the
 * metadata to activity.showTrackInfo, and onError changes nothing but lastBadHtml.
 */
package com.mivorio.app400450.sixty.radio;

/**
 * Resolve callback for one audio item. A resolved stream passes its metadata to the activity, and
 * an error may keep the response text.
 */
final class Shoutcastradio_1594225492_8e0aa4a52b_TrackInfoResolveListener
    implements StreamInfoTask.ResolveListener
{

    final Shoutcastradio_1594225492_8e0aa4a52b activity;
    final AudioItem audioItem;

    @Override
    public final void onResolved(TrackMetadata trackmetadata)
    {
        // No null check happens here; the metadata is forwarded exactly as received.
        activity.showTrackInfo(audioItem, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Keep the response only for error codes -3 and -1.
        if (i == -3 || i == -1)
            activity.lastBadHtml = s;
    }

    Shoutcastradio_1594225492_8e0aa4a52b_TrackInfoResolveListener(Shoutcastradio_1594225492_8e0aa4a52b activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }
}
