package com.ixveNix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the system whether the network can be used. init keeps the application context;
 * AudioCacheService.onCreate calls it, before any other user of this class or of
 * AudioCacheMap.getDirectory runs.
 */
final class NetworkChecker {

    static Context context;

    private NetworkChecker() {
    }

    static void init(Context context) {
        NetworkChecker.context = context.getApplicationContext();
    }

    /**
     * True when there is an active network and it is connected.
     */
    static boolean isNetworkAvailable() {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Downloads are allowed on a connected network that is not metered.
     */
    static boolean isDownloadAllowed() {
        return isNetworkAvailable() && !getConnectivityManager().isActiveNetworkMetered();
    }

    private static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
