/*
 * A Runnable that opens dialog 2 for one AudioItem without any fetched track info. It first
 * removes dialog 3 and clears the activity's infoTask and pendingItem, so nothing still points at
 * the request.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594233637_c24ee1ad33_ShowTrackInfoRunnable
    implements Runnable
{

    final AudioItem doe;
    final com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233637_c24ee1ad33 activity;

    Shoutcastradio_1594233637_c24ee1ad33_ShowTrackInfoRunnable(com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233637_c24ee1ad33 activity, AudioItem audioItem)
    {
        this.activity = activity;
        doe = audioItem;
    }

    @Override
    public final void run()
    {
        // Shows the details without track info. Title and description come from doe; the other
        // fields are blank.
        activity.removeDialog(3);
        // Clearing both fields marks the request as finished before the details dialog opens.
        activity.infoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = doe.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = doe.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
