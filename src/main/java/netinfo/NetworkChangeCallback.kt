package netinfo

import android.net.ConnectivityManager
import android.net.Network

/**
 * Rebuilds the network info on both gain and loss, so AppMetadata always reflects the state after
 * the most recent event. On a loss it is rebuilt from a network that is still connected, if any.
 */
class NetworkChangeCallback(private val connectivityManager: ConnectivityManager) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        AppMetadata.networkInfo = NetworkInfoHelper.buildNetworkInfo(network, connectivityManager)
    }

    override fun onLost(network: Network) {
        @Suppress("DEPRECATION")
        val current = connectivityManager.allNetworks.firstOrNull { it != network && connectivityManager.getNetworkInfo(it)?.isConnected == true } ?: network
        AppMetadata.networkInfo = NetworkInfoHelper.buildNetworkInfo(current, connectivityManager)
    }
}
