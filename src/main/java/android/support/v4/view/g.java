package android.support.v4.view;

import android.view.MenuItem;

import com.ixveNix.R;

/**
 * Shows and hides the progress of a menu item's action (the audio screen's refresh).
 */
public final class g {

    private g() {
    }

    /**
     * Shows an indeterminate progress bar in place of the item.
     */
    public static void b(MenuItem item) {
        item.setActionView(R.layout.refresh_progress);
    }

    /**
     * Shows the item itself again.
     */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
