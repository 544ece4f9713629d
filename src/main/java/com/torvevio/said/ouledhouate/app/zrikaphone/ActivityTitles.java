package com.torvevio.said.ouledhouate.app.zrikaphone;

import android.content.Context;

/**
 * The title of the dashboard entry at index, or the app's name when index is out of range.
 */
final class ActivityTitles {

    private ActivityTitles() {
    }

    static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        if (index >= 0 && index < titles.length) {
            return titles[index];
        }
        return context.getString(R.string.app_name);
    }
}
