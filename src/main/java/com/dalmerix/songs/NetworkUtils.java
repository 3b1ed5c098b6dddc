/*
 * Reports whether the device has an active network that is connected, using the application
 * context held in appContext.
 */
package com.dalmerix.songs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {

    /** The application context, set by AudioCacheService when it is created. */
    static Context appContext;

    static boolean isConnected() {

        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // appContext must be set before the first call, or the line above throws
        // NullPointerException. getActiveNetworkInfo returns null when there is no active network,
        // and that counts as not connected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
