package netinfo

import io.ralvotro.sdk.Version
import org.json.JSONObject

/** The device and runtime state that the SDK has collected so far; every span reads it. */
object AppMetadata {
    /**
     * Each part stays null until it is collected. JSONObject.put with null drops the key, so an
     * uncollected part is absent from metadata.
     */
    var deviceInfo: DeviceInfo? = null
    var batteryInfo: BatteryInfo? = null
    /**
     * Only total and user reach metadata; system, idle and nice are left out.
     */
    var cpuInfo: CpuInfo? = null
    var memoryInfo: MemoryInfo? = null
    var networkInfo: NetworkInfo? = null
    var localIp: String = ""
    var ipAddress: String = ""
    val sdkVersion: String = Version.VERSION_TEXT

    /** The collected state as one JSON text. */
    val metadata: String
        get() = JSONObject()
            .put("device", deviceInfo?.toJson())
            .put("battery", batteryInfo?.toJson())
            .put("cpu", cpuInfo?.let { JSONObject().put("total", it.total.toDouble()).put("user", it.user.toDouble()) })
            .put("memory", memoryInfo?.toJson())
            .put("network", networkInfo?.toJson())
            .put("ipAddress", ipAddress)
            .toString()
}
