package com.mivorio.app400450.sixty.radio;

final class ShowTrackInfoRunnable implements Runnable
{
    final Shoutcastradio_1594234192_695b8f8ff6 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Shoutcastradio_1594234192_695b8f8ff6 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfoDialog();
        // Unlike TrackInfoLoadedCallback, this prepares the dialog before the fields are filled.
        // Only title and description come from the item here.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoUi();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
