/*
 * Carries device and OS identifiers and writes them to JSON, together with a constant osName of
 * "android", only when the SDK's hardware-info option is enabled; with the option off, toJson
 * returns an empty object.
 */
package netinfo

import io.ralvotro.sdk.core.IMQA
import org.json.JSONObject

data class DeviceInfo(
    val manufacturer: String,
    val model: String,
    val brand: String,
    val deviceName: String,
    val product: String,
    val sdkVersion: Int,
    val osVersion: String,
    val versionCodename: String,
    val deviceId: String
) {
    fun toJson(): JSONObject {
        val json = JSONObject()
        if(IMQA.getOption().isHWInfoEnabled) {

            json.put("osName", "android")
            json.put("manufacturer", manufacturer)
            json.put("model", model)
            json.put("brand", brand)
            json.put("deviceName", deviceName)
            json.put("product", product)
            json.put("sdkVersion", sdkVersion)
            json.put("osVersion", osVersion)
            json.put("versionCodename", versionCodename)
            json.put("deviceId", deviceId)
        }
        return json
    }
}
