package com.torvevio.said.ouledhouate.app.zrikaphone;

import android.widget.Toast;

final class MissingTrackInfoRunnable implements Runnable {
  final Audio238783 activity;

  MissingTrackInfoRunnable(Audio238783 paramAudio238783) {
    this.activity = paramAudio238783;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is removed before the toast. Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
