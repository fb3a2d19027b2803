/*
 * Wraps the ConnectivityManager for two uses: start registers a NetworkChangeCallback for
 * connectivity changes, and build answers from the active network's state, returning false when
 * there is none.
 */
package connectioninfo

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkRequest
import netinfo.NetworkChangeCallback

class ConnectionInfoBuilder(context: Context) {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /** Follows connectivity changes, so that AppMetadata.networkInfo stays current. */
    fun start() {
        // Each call registers a new callback with a default request.
        connectivityManager.registerNetworkCallback(
            NetworkRequest.Builder().build(),
            NetworkChangeCallback(connectivityManager)
        )
    }

    /** Whether the active network is connected. */
    @Suppress("DEPRECATION")
    fun build(): Boolean = connectivityManager.activeNetworkInfo?.isConnected == true
}
