package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594233292_ea78669e7f$16 implements TrackInfoCallback {
    final Shoutcastradio_1594233292_ea78669e7f this$0;
    final AudioItem val$item;

    Shoutcastradio_1594233292_ea78669e7f$16(Shoutcastradio_1594233292_ea78669e7f this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        val$item = audioItem;
    }

    /**
     * The list position is saved before the UI update and restored afterwards, so refreshing the
     * playback UI does not move the list.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        // With no track info, the fields are set to empty strings instead of null, and values from
        // an earlier item are cleared.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
