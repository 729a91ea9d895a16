package com.mivorio.app400450.sixty.radio;

/**
 * Shows only the item's own title and description, with artist, album and year left empty.
 */
final class Shoutcastradio_1594232103_a6274a94f2$17 implements Runnable {

	Shoutcastradio_1594232103_a6274a94f2$17(
            Shoutcastradio_1594232103_a6274a94f2 owner,
            AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Shoutcastradio_1594232103_a6274a94f2.restoreScrollPosition(owner);
        // Runs before the fields and showingTrackInfo are set, so the saved state does not include
        // them yet.
        Shoutcastradio_1594232103_a6274a94f2.savePlaybackState(owner);
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        Shoutcastradio_1594232103_a6274a94f2.updatePlaybackUi(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

	final Shoutcastradio_1594232103_a6274a94f2 owner;
	final AudioItem item;

}
