/*
 * Answers connectivity questions about the currently active network. From Android M it reads
 * NetworkCapabilities, and on older versions the NetworkInfo type. Each public method passes
 * hasTransport a transport for the newer path and a network type for the older one, with -1
 * meaning "the Internet" and "any" respectively.
 */
package mic.app.gastosdiarios.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public class NetworkState {

    private final ConnectivityManager connectivityManager;

    public NetworkState(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    // Whether the active network has the transport (-1: reaches the Internet); before Android M, the type (-1: any)
    private boolean hasTransport(int transport, int type) {
        // Without the connectivity service every question answers false.
        if (connectivityManager == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            if (network == null) return false;
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            // A negative transport asks for the Internet capability instead of a specific
            // transport.
            return capabilities != null && (transport < 0
                    ? capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) : capabilities.hasTransport(transport));
        }
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // On older versions the network must also be connected, and type -1 accepts any connected
        // network.
        return info != null && info.isConnected() && (type < 0 || info.getType() == type);
    }

    public boolean isOnline() {
        return hasTransport(-1, -1);
    }

    public boolean isNetworkAvailable() {
        return hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR, ConnectivityManager.TYPE_MOBILE);
    }

    public boolean isWiFiAvailable() {
        return hasTransport(NetworkCapabilities.TRANSPORT_WIFI, ConnectivityManager.TYPE_WIFI);
    }
}
