/*
 * Reports one stream info resolve to the activity. onResolved calls showTrackInfo with the
 * captured item, and onError can only change lastBadHtml, never opening a dialog or message.
 */
package com.mivorio.app400450.sixty.radio;

/**
 * Resolve callback bound to one AudioItem; a resolved result is passed on together with that item.
 */
final class Shoutcastradio_1594229340_20202411ac_TrackInfoResolveListener
    implements StreamInfoTask.ResolveListener
{

    final Shoutcastradio_1594229340_20202411ac activity;
    /**
     * Fixed at construction, so the metadata is shown for the item the resolve was started for.
     */
    final AudioItem item;

    Shoutcastradio_1594229340_20202411ac_TrackInfoResolveListener(Shoutcastradio_1594229340_20202411ac activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResolved(TrackMetadata trackmetadata)
    {
        activity.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the text in lastBadHtml; every other code is ignored.
        if (i == -3 || i == -1)
            activity.lastBadHtml = s;
    }
}
