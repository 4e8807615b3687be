package com.ixveNix;

/**
 * How a URL track is played: streamed as it arrives, or downloaded first.
 */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD
}
