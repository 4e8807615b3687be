package com.ixveNix;

import android.content.Context;
import android.os.Build;
import android.os.UserManager;

/**
 * Whether this device lets the app set the wallpaper.
 */
public class DeviceRestrictions {

    /**
     * True when the system reports that the user may not set the wallpaper (the device policy's
     * DISALLOW_SET_WALLPAPER, API 24 and later; earlier systems have no such restriction), as
     * UserManager keeps it.
     */
    public static boolean isRestricted() {
        Context context = application();
        return context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && ((UserManager) context.getSystemService(Context.USER_SERVICE))
                .hasUserRestriction(UserManager.DISALLOW_SET_WALLPAPER);
    }

    /**
     * The running application. The callers ask without a Context (the gallery in its static
     * initializer, before any of its instances exists), while the system's answers need one; the
     * process's application is the smallest way to reach the system from there. It is read from
     * the framework's ActivityThread, which every app process has; null if that ever fails, which
     * then counts as nothing reported.
     */
    static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
