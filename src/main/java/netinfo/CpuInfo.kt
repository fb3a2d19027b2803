package netinfo

/** CPU usage in percent, as CpuUsageReader reads it from top. */
data class CpuInfo(
    val total: Float,
    val system: Float,
    val user: Float,
    val idle: Float,
    val nice: Float
)
