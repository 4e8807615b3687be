package com.ixveNix;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the embedded title of a (not live) URL item from the network.
 */
public class MetadataFetchTask extends TrackInfoTask<String> {

    MetadataFetchTask(Listener listener) {
        super(listener);
    }

    @Override
    protected CacheInfo doInBackground(String... urls) {
        if (urls == null || urls.length == 0 || urls[0] == null) {
            return CacheInfo.empty();
        }
        final String url = urls[0].trim();
        return readTitle(new MediaMetadataRetriever(), new DataSource() {
            @Override
            public void setOn(MediaMetadataRetriever retriever) {
                // The headers form is the one that opens a network source; the plain
                // setDataSource(String) takes a local path.
                retriever.setDataSource(url, new HashMap<String, String>());
            }
        });
    }
}
