/*
 * Answers whether the device has a connected network by asking the system connectivity service
 * through the app-wide context; a missing context, service or active network counts as offline.
 */
package com.renrilin.bestguitarsong;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when the device has a connected network.
     */
    public static boolean isNetworkAvailable() {
        Context context = AppContext.get();
        // Without an app context there is no service to ask.
        if (context == null) {
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
