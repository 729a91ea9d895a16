/*
 * A listener for a StreamInfoTask resolve. On success it hands the metadata and its captured item
 * to showTrackInfoDialog on the activity. On an error it may record the given string in
 * lastFailedUrl.
 */
package com.mivorio.app400450.sixty.radio;

/**
 * Bound to one AudioItem, doe, for the lifetime of this listener.
 */
final class Shoutcastradio_1594233637_c24ee1ad33_TrackInfoResolveListener implements StreamInfoTask.ResolveListener
{
    final AudioItem doe;
    final com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233637_c24ee1ad33 activity;
    
    Shoutcastradio_1594233637_c24ee1ad33_TrackInfoResolveListener(com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233637_c24ee1ad33 activity, AudioItem audioItem)
    {
        this.activity = activity;
        doe = audioItem;
    }

    @Override
    public final void onResolved(TrackMetadata trackmetadata)
    {
        // The item passed along is the one given at construction, not whatever the activity holds
        // now.
        activity.showTrackInfoDialog(doe, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 record the URL in lastFailedUrl; other codes are ignored.
        if (i == -3 || i == -1)
        {
            activity.lastFailedUrl = s;
        }
    }
}
