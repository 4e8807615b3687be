package com.ixveNix;

import android.content.Context;

/**
 * The id of the source of a screen's content: this app, as the system knows it (its user id).
 */
public class SourceIdProvider {
    public static int getSourceId(Context context) {
        return context.getApplicationInfo().uid;
    }
}
