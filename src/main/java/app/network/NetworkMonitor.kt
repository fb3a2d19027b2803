/*
 * Picks how to watch connectivity by API level: below 23 it registers a broadcast receiver for the
 * connectivity action, otherwise a network callback limited to internet-capable networks, followed
 * by starting ConnectionInfoBuilder.
 */
package app.network

import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import connectioninfo.ConnectionInfoBuilder

object NetworkMonitor {
    /**
     * Assigned only on the pre-23 path, so reading it after startMonitoring on API 23 or later
     * throws UninitializedPropertyAccessException.
     */
    lateinit var networkChangeReceiver: ConnectivityReceiver
    @Suppress("DEPRECATION")
    @JvmStatic
    fun startMonitoring(context: Context) {
        if (Build.VERSION.SDK_INT < 23) {
            networkChangeReceiver = ConnectivityReceiver()
            context.registerReceiver(networkChangeReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        } else if (Build.VERSION.SDK_INT >= 23) {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val callback = NetworkStateCallback()
            manager.registerNetworkCallback(NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), callback)
            ConnectionInfoBuilder(context).start()
        }
    }
}
