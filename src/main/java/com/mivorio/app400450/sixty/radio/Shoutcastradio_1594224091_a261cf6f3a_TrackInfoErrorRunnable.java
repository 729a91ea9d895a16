/*
 * Runnable for a failed lookup: it removes dialog 3 and shows a long Toast with the owner as
 * Context, leaving every track info field and flag untouched.
 */
package com.mivorio.app400450.sixty.radio;

import android.widget.Toast;

final class Shoutcastradio_1594224091_a261cf6f3a_TrackInfoErrorRunnable implements Runnable {

  Shoutcastradio_1594224091_a261cf6f3a_TrackInfoErrorRunnable(final Shoutcastradio_1594224091_a261cf6f3a owner
    ) {
    this.owner=owner;
  }
  final Shoutcastradio_1594224091_a261cf6f3a owner;

@Override
  public final void run(){
owner.removeDialog(3);
Toast.makeText(owner,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
  }
}
