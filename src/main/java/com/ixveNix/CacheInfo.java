package com.ixveNix;

/**
 * What a track info task found out about a track: a Shoutcast server's status line for a live
 * stream, or the embedded title of an asset or URL. The audio screen treats the
 * shared instance from empty() as "no info".
 */
public class CacheInfo {

    private static final CacheInfo EMPTY = new CacheInfo();

    /** Shoutcast stream status: 1 while a source feeds the server, 0 when it is down. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** In kbit/s. */
    int bitrate;
    String songTitle;

    /**
     * The one shared empty instance; callers compare against it by identity.
     */
    static CacheInfo empty() {
        return EMPTY;
    }

    /**
     * The current song's title, or "" when there is none.
     */
    String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
