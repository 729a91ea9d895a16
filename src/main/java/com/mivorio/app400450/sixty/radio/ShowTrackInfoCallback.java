/*
 * Passes a stream-info lookup result for one audio item back to its owner: success shows the track
 * info dialog, and an error with code -3 or -1 stores the returned HTML on the owner.
 */
package com.mivorio.app400450.sixty.radio;

import com.mivorio.app400450.sixty.radio.StreamInfoTask.ResolveListener;

final class ShowTrackInfoCallback implements ResolveListener
{
    final Shoutcastradio_1594234192_695b8f8ff6 owner;
    final AudioItem item;

    ShowTrackInfoCallback(Shoutcastradio_1594234192_695b8f8ff6 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResolved(TrackMetadata metadata)
    {
        owner.showTrackInfoDialog(item, metadata);
    }

    @Override
    public final void onError(String html, int code)
    {
        if(code == -3 || code == -1)
            owner.lastBadHtml = html;
    }
}
