package io.ralvotro.sdk.core

import kotlin.random.Random

/**
 * What the app hands to IMQA.setup: where the telemetry goes, how much of it is sampled, and
 * which jobs run. Every job is on by default.
 */
class IMQAOption(
    /** Base URL of the OTLP/HTTP collector; /v1/traces, /v1/metrics and /v1/logs are appended. */
    var collectorURL: String = "http://localhost:4318",
    /** Share of initialize calls that go on, from 0.0 (none) to 1.0 (all). */
    var sampleRate: Double = 1.0,
    var sendTelemetry: Boolean = true,
    var isSessionEnabled: Boolean = true,
    var isExitInfoEnabled: Boolean = true,
    var isANREnabled: Boolean = true,
    var isCrashEnabled: Boolean = true,
    var isHttpInstEnabled: Boolean = true,
    var isUserEventEnabled: Boolean = true,
    var isActivityLifecycleEnabled: Boolean = true,
    var isFragmentLifecycleEnabled: Boolean = true,
    var isDeviceInfoEnabled: Boolean = true,
    var isHWInfoEnabled: Boolean = true,
    var isCPUStatusEnabled: Boolean = true,
    var isMemoryStatusEnabled: Boolean = true,
    var isBatteryInfoEnabled: Boolean = true,
    var isNetworkStatusEnabled: Boolean = true,
    var isDebugLogEnabled: Boolean = true,
    var isInfoLogEnabled: Boolean = true,
    var isErrorLogEnabled: Boolean = true
) {
    /** A fresh draw against sampleRate at each call. */
    fun shouldSendEvent(): Boolean = Random.nextDouble() < sampleRate
}
