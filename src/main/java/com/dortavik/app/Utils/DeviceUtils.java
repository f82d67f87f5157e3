/*
 * Reports whether a network connection is up, and passes version queries on to the logger
 * library's helper.
 */
package com.dortavik.app.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state, and the app version through the logger's DeviceUtils.
 */
public class DeviceUtils {

    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo() returns null when there is no default network, and that counts as
        // offline.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Fully qualified because this class has the same simple name as the library's DeviceUtils.
     */
    public static String getManifestVersion(Context context) {
        return com.calbetra.logger.Utils.DeviceUtils.getManifestVersion(context);
    }

    public static int getVersionCode(Context context) {
        return com.calbetra.logger.Utils.DeviceUtils.getVersionCode(context);
    }
}
