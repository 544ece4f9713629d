package com.torvevio.said.ouledhouate.app.zrikaphone;

import android.content.Context;

/**
 * The audio screen streams its tracks; no other player type is offered.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
