package com.ixveNix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * The ways the system offers to set a wallpaper besides writing it directly.
 */
public class WallpaperSupport {

    /**
     * Whether some installed app takes an image through "Set as" (ACTION_ATTACH_DATA).
     */
    public static boolean isChooserSupported() {
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA).setType("image/*");
        return resolves(intent);
    }

    /**
     * Whether the system has a wallpaper picker, the alternative to the "Set as" chooser.
     */
    public static boolean hasAlternative() {
        return resolves(alternative());
    }

    /**
     * Opens the wallpaper picker, where the photo (copied to Pictures and entered in the media
     * index beforehand) can be chosen.
     */
    public static void openAlternative(Activity activity) {
        activity.startActivity(alternative());
    }

    private static Intent alternative() {
        return new Intent(Intent.ACTION_SET_WALLPAPER);
    }

    private static boolean resolves(Intent intent) {
        Context context = DeviceRestrictions.application();
        return context != null && intent.resolveActivity(context.getPackageManager()) != null;
    }
}
