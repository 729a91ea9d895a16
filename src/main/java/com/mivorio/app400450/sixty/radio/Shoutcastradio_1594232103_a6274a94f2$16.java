package com.mivorio.app400450.sixty.radio;

/**
 * Shows track info for the captured item once lookup finishes. Dialog 3 is removed before dialog 2
 * is shown.
 */
final class Shoutcastradio_1594232103_a6274a94f2$16 implements TrackInfoCallback {

	Shoutcastradio_1594232103_a6274a94f2$16(
            Shoutcastradio_1594232103_a6274a94f2 owner,
            AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        Shoutcastradio_1594232103_a6274a94f2.restoreScrollPosition(owner);
        owner.trackInfoTitle = this.item.title;
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            // Without track info these fields are cleared, so values from an earlier item do not
            // show.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        Shoutcastradio_1594232103_a6274a94f2.updatePlaybackUi(owner);
        // Set before savePlaybackState so the saved state records the track-info view as showing.
        owner.showingTrackInfo = true;
        Shoutcastradio_1594232103_a6274a94f2.savePlaybackState(owner);
        owner.showDialog(2);
    }

	final Shoutcastradio_1594232103_a6274a94f2 owner;
	final AudioItem item;

}
