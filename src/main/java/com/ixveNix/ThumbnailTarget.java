package com.ixveNix;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * A cell waiting for the thumbnail of one asset. The cell's view may be rebound to another photo
 * meanwhile, so the thumbnail is shown only while the view's tag is still this path.
 */
public class ThumbnailTarget {
    final ImageView view;
    final String path;

    public ThumbnailTarget(ImageView view, String path) {
        this.view = view;
        this.path = path;
    }

    /**
     * Called on the main thread with the decoded thumbnail.
     */
    void onThumbnailLoaded(BitmapDrawable thumbnail) {
        if (path.equals(view.getTag())) {
            view.setImageDrawable(thumbnail);
            view.setTag(null);
        }
    }
}
