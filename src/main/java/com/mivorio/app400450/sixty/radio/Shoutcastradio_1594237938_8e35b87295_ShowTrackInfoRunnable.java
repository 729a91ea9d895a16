/*
 * Shoutcastradio_1594237938_8e35b87295 uses this in place of a tag load. It closes dialog 3,
 * forgets trackInfoTask and pendingItem, fills the dialog-2 fields and sets showingTrackInfo
 * before asking for dialog 2.
 */
package com.mivorio.app400450.sixty.radio;

/**
 * Opens dialog 2 using only the item's title and description. The other fields are cleared so
 * values from an earlier track do not carry over into this one.
 */
final class Shoutcastradio_1594237938_8e35b87295_ShowTrackInfoRunnable implements Runnable {
	final Shoutcastradio_1594237938_8e35b87295 activity;
	final AudioItem item;

	Shoutcastradio_1594237938_8e35b87295_ShowTrackInfoRunnable(Shoutcastradio_1594237938_8e35b87295 activity, AudioItem item)
	{
	    this.activity = activity;
		this.item = item;
	}
    	
    @Override
    public final void run()
    {
    	activity.removeDialog(3);

        // Clearing both marks the lookup as over before the dialog appears.
        activity.trackInfoTask = null;
        activity.pendingItem = null;
        
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
