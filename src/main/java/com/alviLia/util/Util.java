package com.alviLia.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Util {

    /**
     * True when the server is one of the accepted servers.
     */
    public static boolean isValidUrl(String url, String[] servers) {
        if (url == null || servers == null)
            return false;
        for (String server : servers) {
            if (url.equals(server))
                return true;
        }
        return false;
    }

    /**
     * True when there is an active, connected network.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm == null ? null : cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }
}
