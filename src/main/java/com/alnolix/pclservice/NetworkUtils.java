/*
 * Reports whether the device has a connected network, either any active one or one of a legacy
 * type such as Wi-Fi or mobile; the type check uses getNetworkInfo(type) before Lollipop and scans
 * every Network from Lollipop on.
 */
package com.alnolix.pclservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

class NetworkUtils
{

    public static boolean isConnected(final Context context)
    {
        ConnectivityManager connectivityManager = 
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static boolean isWifiConnected(final Context context)
    {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobileConnected(final Context context)
    {
        return isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isConnected(final Context context, final int networkType)
    {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(networkType);
            return  (networkInfo != null && networkInfo.isConnected());
        } else {
            return isConnected(connectivityManager, networkType);
        }
    }

    /**
     * Returns true at the first network of the requested type that reports connected; a
     * NullPointerException while reading one network skips only that network, and an empty list
     * gives false.
     */
    private static boolean isConnected(ConnectivityManager manager, int networkType)
    {
        Network[] networks = manager.getAllNetworks();
        for (Network network: networks) {
            try {
                NetworkInfo networkInfo = manager.getNetworkInfo(network);
                if(networkInfo != null && networkInfo.getType() == networkType
                        && networkInfo.isConnected())
                    return true;
            } catch (NullPointerException e) {}
        }
        return false;
    }
}
