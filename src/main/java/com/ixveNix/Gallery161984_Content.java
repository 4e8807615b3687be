/*
 * Reads the photo file names from a resource array, picks one by the index extra, opens it under
 * the gallery's asset folder and decodes it into the photo ImageView. The other overrides answer
 * AndromoActivity: the layout, the analytics type and title, the parent class, and toolbar and
 * detail flags.
 */
package com.ixveNix;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * The gallery's detail screen: shows the photo at the extra "index_position" of the gallery's
 * photo files.
 */
public class Gallery161984_Content extends AndromoActivity {
    /**
     * Static, so one checker serves every instance of this screen.
     */
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery161984_activity_title);

        String[] photoFiles = getResources().getStringArray(R.array.Gallery161984_photo_files);
        int index = getIntent().getIntExtra("index_position", -1);
        // The gallery passes an adapter position, -1 when its cell was already detached: no photo then.
        if (index >= 0 && index < photoFiles.length) {
            try {
                // Example: index 2 with names ["a.jpg", "b.jpg", "c.jpg"] opens
                // "Gallery161984/gallery_12/c.jpg".
                InputStream in = getAssets().open("Gallery161984/gallery_12/" + photoFiles[index]);
                try {
                    ((ImageView) findViewById(R.id.photo)).setImageBitmap(BitmapFactory.decodeStream(in));
                } finally {
                    // The stream is closed even if decoding throws.
                    in.close();
                }
            } catch (IOException e) {
                // A missing asset is only logged; the screen stays open with no photo.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_content);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery161984_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Gallery161984 is the only parent this screen names.
        return new String[]{Gallery161984.class.getName()};
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }
}
