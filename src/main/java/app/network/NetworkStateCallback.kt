/*
 * Callback that NetworkMonitor registers on API 23 and up; both overrides just call the base
 * implementation.
 */
package app.network

import android.annotation.TargetApi
import android.net.ConnectivityManager
import android.net.Network

@TargetApi(23)
class NetworkStateCallback : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
    }

    override fun onLost(network: Network) {
        super.onLost(network)
    }
}
