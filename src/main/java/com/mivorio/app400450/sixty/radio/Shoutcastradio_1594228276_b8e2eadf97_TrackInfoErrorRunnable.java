/*
 * Reports a failed track info lookup: dialog 3 is removed and a long toast shows the
 * unable_to_get_track_info string, with no track info field on the activity changed.
 */
package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

/**
 * Shown when track info cannot be fetched.
 */
final class Shoutcastradio_1594228276_b8e2eadf97_TrackInfoErrorRunnable implements Runnable {
  Shoutcastradio_1594228276_b8e2eadf97_TrackInfoErrorRunnable(Shoutcastradio_1594228276_b8e2eadf97 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Shoutcastradio_1594228276_b8e2eadf97 activity;
}
