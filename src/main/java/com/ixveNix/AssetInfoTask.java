/*
 * Reads the title of a shipped audio asset in the background. doInBackground takes the first
 * descriptor, hands readTitle a DataSource that points the retriever at that descriptor's byte
 * range, and then closes the descriptor.
 */
package com.ixveNix;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title embedded in a shipped audio asset. Closes the descriptor it is given.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected CacheInfo doInBackground(AssetFileDescriptor... files) {
        // A null or empty argument, or a null first element, yields CacheInfo.empty(). Only
        // files[0] is ever read.
        if (files == null || files.length == 0 || files[0] == null) {
            return CacheInfo.empty();
        }
        final AssetFileDescriptor afd = files[0];
        try {
            return readTitle(new MediaMetadataRetriever(), new DataSource() {
                @Override
                public void setOn(MediaMetadataRetriever retriever) {
                    // The offset and length are needed because an asset's descriptor can span a
                    // larger file; the range selects just this track.
                    retriever.setDataSource(
                            afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            });
        } finally {
            // The close sits in finally, so the descriptor is closed even when readTitle throws.
            try {
                afd.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }
}
