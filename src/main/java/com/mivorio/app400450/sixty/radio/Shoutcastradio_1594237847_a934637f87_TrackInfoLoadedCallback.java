/*
 * Finishes a tag load for item on the outer object. Dialog 3 is removed, loadTask and pendingItem
 * are cleared, and the dialog-2 fields are written before dialog 2 is shown. The steps run in the
 * same order as Shoutcastradio_1594237847_a934637f87_ShowTrackInfoRunnable, which differs only in
 * never reading tags.
 */
package com.mivorio.app400450.sixty.radio;

final class Shoutcastradio_1594237847_a934637f87_TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Shoutcastradio_1594237847_a934637f87 outer;
    Shoutcastradio_1594237847_a934637f87_TrackInfoLoadedCallback(Shoutcastradio_1594237847_a934637f87 outer,
			AudioItem item)
    {
		super();
		this.outer = outer;
		this.item = item;
	}
    final AudioItem item;

	/**
	 * Removes dialog 3, fills the track info fields from the item and the loaded metadata, then
	 * shows dialog 2.
	 */
	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo)
	{
		this.outer.removeDialog(3);
		// Cleared before the fields are written, so the outer object no longer holds the finished
		// load or its item.
		this.outer.loadTask = null;
		this.outer.pendingItem = null;
		String title = item.title;
		this.outer.trackInfoTitle = title;
        // Without track info the fields are cleared, so values from a previously shown track do
        // not carry over.
        if (paramTrackInfo != null)
        {
          // A TrackInfo's tags may themselves be null when the file has no such tag, so these
          // fields can end up null rather than empty.
          String artist = paramTrackInfo.artist;
          this.outer.trackInfoArtist = artist;
          String album = paramTrackInfo.album;
          this.outer.trackInfoAlbum = album;
          String year = paramTrackInfo.year;
          this.outer.trackInfoYear = year;
        }
        else
        {
          this.outer.trackInfoArtist = "";
          this.outer.trackInfoAlbum = "";
          this.outer.trackInfoYear = "";
        }
        // Always cleared on this path, whatever the track info holds.
        this.outer.trackInfoShoutcast = "";
        String description = item.description;
        this.outer.trackInfoDescription = description;
        // trackInfoShowing is set before showDialog(2), so the flag already holds when the dialog
        // is requested.
        this.outer.trackInfoScrollY = 0;
        this.outer.trackInfoShowing = true;
        outer.showDialog(2);
	}
}
