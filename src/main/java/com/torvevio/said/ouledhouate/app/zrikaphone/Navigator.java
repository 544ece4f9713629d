package com.torvevio.said.ouledhouate.app.zrikaphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Navigator {

    // The class name is relative to the app's package, as the dashboard's entries are written.
    // The options, if any, carry the shared-element transition.
    public static void navigateTo(Activity activity, String className, Bundle options) {
        Intent intent = new Intent();
        intent.setClassName(activity, activity.getPackageName() + "." + className);
        activity.startActivity(intent, options);
    }
}
