package app.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import netinfo.NetworkInfoHelper

/** Receives CONNECTIVITY_ACTION below API 23 and refreshes the network status. */
class ConnectivityReceiver : BroadcastReceiver() {
    /**
     * The intent is not read, so any broadcast triggers a refresh.
     */
    override fun onReceive(context: Context, intent: Intent) {
        NetworkInfoHelper.refreshNetworkStatus()
    }
}
