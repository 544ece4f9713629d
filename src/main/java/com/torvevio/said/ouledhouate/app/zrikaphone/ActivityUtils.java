/*
 * Reads an activity's manifest entry and values from themes: resource ids that theme attributes
 * point to, and colours with fallbacks. getActivityInfo stores the application context in a static
 * field as a side effect. getAttributeValue needs that field, so it returns 0 until
 * getActivityInfo has run at least once. Resource ids come from resolving an attribute without
 * following references. Colours come from a one-attribute styled array.
 */
package com.torvevio.said.ouledhouate.app.zrikaphone;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public class ActivityUtils {

    // The app's context, kept by getActivityInfo so that an activity's theme can be read.
    private static Context appContext;

    /**
     * className is taken relative to the app's package, so "Audio238783" is looked up as
     * <package>.Audio238783. The result is null when the manifest declares no such activity.
     */
    public static ActivityInfo getActivityInfo(Activity activity, String className) {
        appContext = activity.getApplicationContext();
        try {
            return activity.getPackageManager().getActivityInfo(
                    new ComponentName(activity.getPackageName(), activity.getPackageName() + "." + className), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    // The resource that the activity's theme gives attr, 0 for none.
    public static int getAttributeValue(ActivityInfo activityInfo, int attr) {
        // All three cases give 0, the same value as an attribute the theme leaves unset, so
        // callers can't tell them apart.
        if (activityInfo == null || appContext == null || activityInfo.getThemeResource() == 0) {
            return 0;
        }
        // A new theme is built from the activity's declared theme resource, not taken from any
        // live activity.
        return getResourceId(resolveTheme(appContext, activityInfo.getThemeResource()), attr);
    }

    public static int getThemeResource(Context context, int attr) {
        return getResourceId(context.getTheme(), attr);
    }

    public static Resources.Theme resolveTheme(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeId, true);
        return theme;
    }

    public static int getBaseColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    public static int getAlternateColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    public static int getThemeColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, Color.BLACK);
    }

    private static int getResourceId(Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is false, so a reference attribute yields the referenced resource id itself.
        // A literal value such as a colour int has another type and gives 0.
        if (theme.resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, fallback);
        // The array is recycled once the one colour has been read.
        values.recycle();
        return color;
    }
}
