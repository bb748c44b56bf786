package com.selsavia.mp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

/**
 * Answers from the platform's ConnectivityManager. init is called once with any context, whose
 * application context is kept.
 */
final class ConnectivityChecker {

    static Context appContext;

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static ConnectivityManager getManager() {
        return appContext != null ? (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }

    static boolean isConnected() {
        ConnectivityManager manager = getManager();
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Downloads start by themselves only on a connected network that is not metered.
     */
    static boolean canAutoDownload() {
        return isConnected() && !ConnectivityManagerCompat.isActiveNetworkMetered(getManager());
    }
}
