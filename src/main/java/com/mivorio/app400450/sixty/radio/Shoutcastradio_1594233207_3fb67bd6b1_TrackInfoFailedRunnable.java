/*
 * Failure path of a track-info lookup: closes dialog 3 and shows a long toast, while
 * trackInfoTask, pendingItem and the track-info fields stay as they were.
 */
package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

final class Shoutcastradio_1594233207_3fb67bd6b1_TrackInfoFailedRunnable
  implements Runnable
{
  final Shoutcastradio_1594233207_3fb67bd6b1 outer;

  Shoutcastradio_1594233207_3fb67bd6b1_TrackInfoFailedRunnable(Shoutcastradio_1594233207_3fb67bd6b1 activity)
  {
    this.outer = activity;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
