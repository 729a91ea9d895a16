package com.mivorio.app400450.sixty.radio;

/**
 * Shows dialog 2 with only the item's title and description. Every lookup-derived field is
 * blanked.
 */
final class ClearTrackInfoTask
    implements Runnable
{

    final AudioItem item;
    final Shoutcastradio_1594230848_688c8c8f61 owner;

    ClearTrackInfoTask(Shoutcastradio_1594230848_688c8c8f61 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    public final void run()
    {
        owner.removeDialog(3);
        Shoutcastradio_1594230848_688c8c8f61.access$5200(owner);
        // Called here before the fields are set, whereas TrackInfoCallbackImpl calls it after.
        Shoutcastradio_1594230848_688c8c8f61.access$5400(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Shoutcastradio_1594230848_688c8c8f61.access$5000(owner);
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }
}
