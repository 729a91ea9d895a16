/*
 * Listener holding one activity and AudioItem. onResolved passes the captured item with the
 * metadata to activity.showTrackInfo, and onError shows nothing.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594225723_03e4b55900_TrackInfoResolveListener
    implements StreamInfoTask.ResolveListener
{

    public final void onResolved(TrackMetadata trackmetadata)
    {
        // The metadata is forwarded without a null check.
        activity.showTrackInfo(item, trackmetadata);
    }

    /**
     * Only error codes -3 and -1 keep the text s as lastBadHtml; other codes are ignored.
     */
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
            activity.lastBadHtml = s;
    }

    /**
     * Both fields are final and set once by the constructor, tying the listener to a single item.
     */
    final Shoutcastradio_1594225723_03e4b55900 activity;
    final AudioItem item;

    Shoutcastradio_1594225723_03e4b55900_TrackInfoResolveListener(Shoutcastradio_1594225723_03e4b55900 stationsactivity, AudioItem audioItem)
    {
        activity = stationsactivity;
        item = audioItem;
    }
}
