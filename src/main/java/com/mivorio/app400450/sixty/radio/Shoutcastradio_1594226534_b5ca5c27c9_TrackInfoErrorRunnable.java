/*
 * Runnable holding only the activity. When run, it removes dialog 3 and then shows a long Toast
 * with the activity as Context, changing no track info field.
 */
package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user that track info could not be fetched.
 */
final class Shoutcastradio_1594226534_b5ca5c27c9_TrackInfoErrorRunnable implements Runnable
{
  final Shoutcastradio_1594226534_b5ca5c27c9 activity;

  Shoutcastradio_1594226534_b5ca5c27c9_TrackInfoErrorRunnable(Shoutcastradio_1594226534_b5ca5c27c9 paramShoutcasterActivity)
  {
    this.activity = paramShoutcasterActivity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
