package netinfo

import io.ralvotro.sdk.core.IMQA
import org.json.JSONObject

data class MemoryInfo(
    val totalMemory: Long,
    val maxMemory: Long,
    val freeMemory: Long,
    val usedMemory: Long
) {
    /**
     * Returns an empty object when memory status collection is disabled by the option.
     */
    fun toJson(): JSONObject {
        val json = JSONObject()
        // The option is read at each call, so toggling it affects the next JSON.
        if (IMQA.getOption().isMemoryStatusEnabled) {
            json.put("totalMemory", totalMemory)
            json.put("maxMemory", maxMemory)
            json.put("freeMemory", freeMemory)
            // usedMemory is written under the name allocated.
            json.put("allocated", usedMemory)
        }
        return json
    }
}
