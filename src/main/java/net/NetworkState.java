/*
 * Reports the active network's kind as an int code, read from the system connectivity service.
 */
package net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/** 0 = offline, 1 = wifi, 2 = mobile, 3 = other connection. */
public class NetworkState {
    public static int getConnectionType(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return 0;
        // A missing service or no active network (null capabilities) counts as offline.
        NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (nc == null)
            return 0;
        // Wi-Fi is checked before cellular, so a network with both transports reports 1.
        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
            return 1;
        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
            return 2;
        // A connected network with neither transport, for example Ethernet, gives 3.
        return 3;
    }
}
