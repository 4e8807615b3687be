package com.ixveNix;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks behind the track info dialog: the subclass works out a CacheInfo in the
 * background, and the listener gets it on the main thread. A cancelled task delivers nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, CacheInfo> {

    interface Listener {
        void onTrackInfo(CacheInfo info);
    }

    private final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(CacheInfo info) {
        if (listener != null) {
            listener.onTrackInfo(info);
        }
    }

    /**
     * The title embedded in the retriever's source as a CacheInfo, or CacheInfo.empty() when the
     * source has none or cannot be read. Releases the retriever.
     */
    static CacheInfo readTitle(MediaMetadataRetriever retriever, DataSource source) {
        try {
            source.setOn(retriever);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            if (title == null || title.trim().length() == 0) {
                return CacheInfo.empty();
            }
            CacheInfo info = new CacheInfo();
            info.songTitle = title.trim();
            return info;
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for a source it
            // cannot open or read.
            return CacheInfo.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing more to free.
            }
        }
    }

    /** Points a retriever at what it should read. */
    interface DataSource {
        void setOn(MediaMetadataRetriever retriever);
    }
}
