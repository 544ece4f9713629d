/*
 * Run on an activity to remove its getting-track-info progress dialog and then show a long toast
 * saying the track info could not be obtained.
 */
package com.torvevio.said.ouledhouate.app.zrikaphone;

import android.widget.Toast;

final class MissingTrackInfoRunnable implements Runnable {
  final Audio238783 activity;

  MissingTrackInfoRunnable(Audio238783 activity) {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio238783.DIALOG_GETTING_TRACK_INFO);
    // The progress dialog is removed before the toast.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
