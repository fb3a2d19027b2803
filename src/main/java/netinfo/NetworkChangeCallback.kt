package netinfo

import android.net.ConnectivityManager
import android.net.Network

/**
 * Rebuilds the network info on both gain and loss, so AppMetadata always reflects the state after
 * the most recent event.
 */
class NetworkChangeCallback(private val connectivityManager: ConnectivityManager) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        AppMetadata.networkInfo = NetworkInfoHelper.buildNetworkInfo(network, connectivityManager)
    }

    override fun onLost(network: Network) {
        AppMetadata.networkInfo = NetworkInfoHelper.buildNetworkInfo(network, connectivityManager)
    }
}
