/*
 * Gives the dashboard adapter its tile class names and tile binder.
 */
package com.torvevio.said.ouledhouate.app.zrikaphone;

import android.content.Context;

public interface DashboardListener {

    String[] getClassNamesArray(Context context);

    ItemBindingUtils getItemBindingUtils();
}
