package com.torvevio.said.ouledhouate.app.zrikaphone;

import android.app.Activity;
import android.content.Intent;

public class Navigator {

    // The class name is relative to the app's package, as the dashboard's entries are written.
    public static void navigateTo(Activity activity, String className) {
        Intent intent = new Intent();
        intent.setClassName(activity, activity.getPackageName() + "." + className);
        activity.startActivity(intent);
    }
}
