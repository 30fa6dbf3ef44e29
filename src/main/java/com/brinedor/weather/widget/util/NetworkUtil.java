/*
 * Checks two conditions through system services: whether the active network is connected, and
 * whether the main weather app's package is installed.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no active network, which counts as offline.
        return info != null && info.isConnected();
    }

    /**
     * The main weather app refreshes the weather, so auto refresh is on while it is installed.
     */
    public static boolean isAutoRefreshEnabled(Context context) {
        try {
            // Only presence matters; the lookup throws NameNotFoundException when the package is
            // absent.
            context.getPackageManager().getPackageInfo("com.brinedor.temperature.weather", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
