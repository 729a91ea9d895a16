/*
 * Shows dialog 2 for the captured track with no looked-up data. Dialog 3 is removed and
 * pendingTask and pendingItem are cleared. The title and description come from the track, year,
 * album, artist and the Shoutcast field are emptied, and the scroll position is zeroed.
 */
package com.mivorio.app400450.sixty.radio;

/**
 * Same fields as the metadata callback, with artist, album and year empty. Here updateLoadingUi
 * runs before showingTrackInfo is set.
 */
final class Shoutcastradio_1594229441_cc85328d38_ShowTrackInfoRunnable implements Runnable {
    final Shoutcastradio_1594229441_cc85328d38 owner;
    final AudioItem track;

    Shoutcastradio_1594229441_cc85328d38_ShowTrackInfoRunnable(Shoutcastradio_1594229441_cc85328d38 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.track.title;
        this.owner.trackInfoYear = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.track.description;
        this.owner.trackInfoScrollY = 0;
        // Set just before showDialog(2), whose callbacks run before it returns.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
