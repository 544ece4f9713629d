package com.torvevio.said.ouledhouate.app.zrikaphone;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app and is not rebuilt: no ad is served,
 * and the layout given for the ad stays as it is.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void load(Activity activity, LinearLayout adLayout) {
    }

    public static void resume() {
    }
}
