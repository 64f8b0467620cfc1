/*
 * Reports whether an active network is connected, using an application context that init stores
 * once; init must run before isAvailable.
 */
package com.prinemex.tumi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the system has an active, connected network.
 */
final class ConnectivityUtil {

    private static Context context;

    private ConnectivityUtil() {
    }

    static void init(Context c) {
        context = c.getApplicationContext();
    }

    @SuppressWarnings("deprecation")
    static boolean isAvailable() {
        final ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service and no active network both count as unavailable.
        final NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
