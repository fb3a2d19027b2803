/*
 * Holds battery level and charging state; toJson yields an empty JSONObject unless the SDK's
 * battery-info option is on.
 */
package netinfo

import io.ralvotro.sdk.core.IMQA
import org.json.JSONObject

data class BatteryInfo(
    val level: String,
    val isCharging: Boolean
) {
    fun toJson(): JSONObject {
        val json = JSONObject()
        if(IMQA.getOption().isBatteryInfoEnabled){
            json.put("level",level)
            json.put("isCharging",isCharging)
        }
        return json
    }
}
