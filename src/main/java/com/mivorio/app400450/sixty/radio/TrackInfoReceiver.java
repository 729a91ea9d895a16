package com.mivorio.app400450.sixty.radio;

final class TrackInfoReceiver implements TrackInfoCallback {

    final /* synthetic */ Shoutcastradio_1594228332_ea62761dfe this$0;
    final /* synthetic */ AudioItem val$a;

    TrackInfoReceiver(Shoutcastradio_1594228332_ea62761dfe shoutcastradio_1594228332_ea62761dfe, AudioItem audioitem) {
        this$0 = shoutcastradio_1594228332_ea62761dfe;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown with the new fields.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoItem = null;
        this$0.trackInfoTitle = val$a.title;
        // A null trackinfo still opens the dialog, with artist, album and year blanked so a
        // previous track's values are not shown.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

}
