package com.ixveNix;

/**
 * Told which photo of a gallery was tapped.
 */
public interface PhotoSelectionListener {
    void onPhotoSelected(int itemIndex);
}
