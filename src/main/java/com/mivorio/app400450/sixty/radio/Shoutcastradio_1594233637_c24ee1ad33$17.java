package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594233637_c24ee1ad33$17
    implements Runnable
{

    final AudioItem doe;
    final com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233637_c24ee1ad33 this$0;

    Shoutcastradio_1594233637_c24ee1ad33$17(com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233637_c24ee1ad33 shoutcastradio_1594233637_c24ee1ad33, AudioItem audioitem)
    {
        this$0 = shoutcastradio_1594233637_c24ee1ad33;
        doe = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows the details without track info. Title and description come from doe; the other
        // fields are blank.
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = doe.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = doe.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
