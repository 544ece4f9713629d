package com.torvevio.said.ouledhouate.app.zrikaphone;

import android.os.AsyncTask;

/**
 * A fetch of the information the track info dialog shows; the audio screen cancels it when the
 * progress dialog is cancelled.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
