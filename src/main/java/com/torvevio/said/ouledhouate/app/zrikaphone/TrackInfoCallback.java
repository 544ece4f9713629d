package com.torvevio.said.ouledhouate.app.zrikaphone;

// Receives a track's metadata, or null when it has none.
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
