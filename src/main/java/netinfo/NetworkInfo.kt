/*
 * Snapshot of network availability and the local IP; toJson writes all five fields only when the
 * SDK's network-status option is on, and otherwise returns an empty object.
 */
package netinfo

import io.ralvotro.sdk.core.IMQA
import org.json.JSONObject

data class NetworkInfo(
    val apiVersion: String,
    val hasWifi: Boolean,
    val hasMobileData: Boolean,
    val localIP: String,
    val availableNetwork: Boolean
) {
    fun toJson(): JSONObject {
        val json = JSONObject()
        if(IMQA.getOption().isNetworkStatusEnabled){
            json.put("apiVersion", apiVersion)
            json.put("hasWifi", hasWifi)
            json.put("hasMobileData", hasMobileData)
            json.put("localIP", localIP)
            json.put("availableNetwork", availableNetwork)
        }
        return json
    }
}
