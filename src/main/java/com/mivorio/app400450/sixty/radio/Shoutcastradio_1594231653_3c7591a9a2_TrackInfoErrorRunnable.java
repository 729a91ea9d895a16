/*
 * Runnable for a failed track-info lookup: it closes dialog 3 and shows a long toast with the
 * owner as context, leaving trackInfoTask and every track-info field as they were.
 */
package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

final class Shoutcastradio_1594231653_3c7591a9a2_TrackInfoErrorRunnable
  implements Runnable
{
  final Shoutcastradio_1594231653_3c7591a9a2 owner;
  
  Shoutcastradio_1594231653_3c7591a9a2_TrackInfoErrorRunnable(Shoutcastradio_1594231653_3c7591a9a2 owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Dialog 3 is closed first.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
