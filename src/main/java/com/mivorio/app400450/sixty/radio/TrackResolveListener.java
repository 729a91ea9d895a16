/*
 * Forwards a resolved track for one item to the owner's showTrackInfo, and keeps the error message
 * for some error codes.
 */
package com.mivorio.app400450.sixty.radio;

final class TrackResolveListener
    implements StreamInfoTask.ResolveListener
{

    final AudioItem item;
    final Shoutcastradio_1594230848_688c8c8f61 owner;

    TrackResolveListener(Shoutcastradio_1594230848_688c8c8f61 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    public final void onResolved(TrackMetadata track)
    {
        owner.showTrackInfo(item, track);
    }

    public final void onError(String message, int statusCode)
    {
        // Only codes -3 and -1 store the message in the owner's lastBadHtml; every other code is
        // ignored and leaves the earlier value.
        switch(statusCode)
        {
        default:
            break;

        case -3:
        case -1:
            owner.lastBadHtml = message;
            break;
        }
    }
}
