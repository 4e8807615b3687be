/*
 * Looks up the app's label: getLabelId gives the application's label resource id, and getLabel
 * turns an id into its string.
 */
package com.ixveNix;

import android.content.Context;

/**
 * The app's label.
 */
public final class AppUtils {

    private AppUtils() {
    }

    public static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int labelId) {
        return context.getString(labelId);
    }
}
