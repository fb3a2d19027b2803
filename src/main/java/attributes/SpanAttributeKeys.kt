/*
 * Declares, as OpenTelemetry string attribute keys, every attribute name the SDK writes, grouped
 * by what they describe. Many entries are aliases that hold the very same AttributeKey instance as
 * an earlier one. A span or log record set through either name therefore ends up with a single
 * attribute, and a later put under any alias replaces the earlier value. Because every key is a
 * string key, numbers, flags and timestamps travel as text: the tests read a status code as "200"
 * and a process id as "42".
 */
package attributes

import io.opentelemetry.api.common.AttributeKey
import io.opentelemetry.api.common.AttributeKey.stringKey

/**
 * The attribute keys of every span and log record. All values are strings. Names that mean the
 * same attribute (for example sessionId, SESSION_ID and SESSION_ID_KEY) share one key.
 */
object SpanAttributeKeys {
    // session, user and screen
    val SESSION_ID: AttributeKey<String> = stringKey("session.id")
    /**
     * Both aliases here are the same object as SESSION_ID, so the wire name stays session.id
     * whichever one a caller uses.
     */
    val SESSION_ID_KEY = SESSION_ID
    val sessionId = SESSION_ID
    /**
     * Exit-info spans carry here the session id saved by the run that ended, as ExitInfoTest
     * checks.
     */
    val PREV_SESSION_ID: AttributeKey<String> = stringKey("prev.session.id")
    val USER_ID: AttributeKey<String> = stringKey("user.id")
    val USER_ID_KEY = USER_ID
    val userId = USER_ID
    val AREA_CODE: AttributeKey<String> = stringKey("area.code")
    val AREA_CODE_KEY = AREA_CODE
    val areaCode = AREA_CODE
    val SCREEN_NAME_KEY: AttributeKey<String> = stringKey("screen.name")
    val LOG_SCREEN_NAME_KEY = SCREEN_NAME_KEY
    val screenName = SCREEN_NAME_KEY
    /**
     * Holds the kind of screen, such as activity or fragment, rather than its name.
     */
    val SCREEN_KEY: AttributeKey<String> = stringKey("screen.type")
    val screenType = SCREEN_KEY
    /**
     * The last screen name and type are the ones saved before the previous process exited.
     */
    val LAST_SCREEN_NAME: AttributeKey<String> = stringKey("last.screen.name")
    val LAST_SCREEN_TYPE: AttributeKey<String> = stringKey("last.screen.type")
    val extra: AttributeKey<String> = stringKey("extra")

    // span
    val SPAN_TYPE: AttributeKey<String> = stringKey("span.type")
    val SPAN_TYPE_KEY = SPAN_TYPE
    val spanType = SPAN_TYPE
    val SPAN_KIND: AttributeKey<String> = stringKey("span.kind")
    val SPAN_STATUS: AttributeKey<String> = stringKey("span.status")
    val EVENT_TYPE: AttributeKey<String> = stringKey("event.type")
    val CONTEXT_CLASS_NAME: AttributeKey<String> = stringKey("context.class.name")
    val BUTTON_TEXT: AttributeKey<String> = stringKey("button.text")

    // log record
    val TAG: AttributeKey<String> = stringKey("log.tag")
    val LOG_TAG_KEY = TAG
    val TRACE_ID: AttributeKey<String> = stringKey("trace.id")
    val LOG_TRACE_ID_KEY = TRACE_ID
    val SPAN_ID: AttributeKey<String> = stringKey("span.id")
    val LOG_SPAN_ID_KEY = SPAN_ID

    // exception
    val EXCEPTION_TYPE: AttributeKey<String> = stringKey("exception.type")
    val TYPE_KEY = EXCEPTION_TYPE
    val LOG_EXCEPTION_TYPE_KEY = EXCEPTION_TYPE
    val EXCEPTION_MESSAGE: AttributeKey<String> = stringKey("exception.message")
    val MESSAGE = EXCEPTION_MESSAGE
    val MESSAGE_KEY = EXCEPTION_MESSAGE
    val LOG_MESSAGE_KEY = EXCEPTION_MESSAGE
    val EXCEPTION_STACKTRACE: AttributeKey<String> = stringKey("exception.stacktrace")
    val STACKTRACE = EXCEPTION_STACKTRACE
    val STACKTRACE_KEY = EXCEPTION_STACKTRACE
    val LOG_STACKTRACE_KEY = EXCEPTION_STACKTRACE

    // device and sdk
    val SDK_VERSION: AttributeKey<String> = stringKey("sdk.version")
    val SDK_VERSION_KEY = SDK_VERSION
    val OS_NAME: AttributeKey<String> = stringKey("os.name")
    val OS_VERSION: AttributeKey<String> = stringKey("os.version")
    val DEVICE_ID: AttributeKey<String> = stringKey("device.id")
    val DEVICE_ID_KEY = DEVICE_ID
    val MANUFACTURER: AttributeKey<String> = stringKey("device.manufacturer")
    val MANUFACTURER_KEY = MANUFACTURER
    val BRAND: AttributeKey<String> = stringKey("device.brand")
    val BRAND_KEY = BRAND
    val MODEL: AttributeKey<String> = stringKey("device.model")
    val MODEL_KEY = MODEL
    /**
     * Carries AppMetadata.metadata, the collected device, battery, cpu, memory and network state
     * as one JSON text.
     */
    val APP_METADATA: AttributeKey<String> = stringKey("app.metadata")
    val localIp: AttributeKey<String> = stringKey("network.local.ip")

    // runtime state
    val CPU_CORES_KEY: AttributeKey<String> = stringKey("cpu.cores")
    val cpuUser: AttributeKey<String> = stringKey("cpu.user")
    /**
     * The aliases from here on rename, not add; APP_MEMORY_USAGE_KEY writes memory.allocated,
     * matching MemoryInfo, which also reports its used memory as allocated.
     */
    val APP_CPU_USAGE_KEY = cpuUser
    val batteryLevel: AttributeKey<String> = stringKey("battery.level")
    val BATTERY_LEVEL_KEY = batteryLevel
    val batteryCharging: AttributeKey<String> = stringKey("battery.charging")
    val IS_CHARGING_KEY = batteryCharging
    val totalMemory: AttributeKey<String> = stringKey("memory.total")
    val TOTAL_MEMORY_KEY = totalMemory
    val freeMemory: AttributeKey<String> = stringKey("memory.free")
    val FREE_MEMORY_KEY = freeMemory
    val allocatedMemory: AttributeKey<String> = stringKey("memory.allocated")
    val APP_MEMORY_USAGE_KEY = allocatedMemory
    val availableNetwork: AttributeKey<String> = stringKey("network.available")
    val NETWORK_AVAILABLE_KEY = availableNetwork
    val hasMobileData: AttributeKey<String> = stringKey("network.mobile")
    val MOBILE_NETWORK_KEY = hasMobileData
    val hasWifi: AttributeKey<String> = stringKey("network.wifi")
    val WIFI_NETWORK_KEY = hasWifi

    // previous exit
    val PROCESS_ID: AttributeKey<String> = stringKey("process.id")
    val PROCESS_NAME: AttributeKey<String> = stringKey("process.name")
    val EXIT_DATE: AttributeKey<String> = stringKey("exit.date")
    val EXIT_TIMESTAMP: AttributeKey<String> = stringKey("exit.timestamp")
    val REASON_CODE: AttributeKey<String> = stringKey("reason.code")
    val REASON_MESSAGE: AttributeKey<String> = stringKey("reason.message")
    val DESCRIPTION: AttributeKey<String> = stringKey("exit.description")

    // http
    val URL: AttributeKey<String> = stringKey("http.url")
    val HOST: AttributeKey<String> = stringKey("http.host")
    val SCHEME: AttributeKey<String> = stringKey("http.scheme")
    val METHOD: AttributeKey<String> = stringKey("http.method")
    val STATUS_CODE: AttributeKey<String> = stringKey("http.status.code")
    val REQUEST_HEADERS: AttributeKey<String> = stringKey("http.request.headers")
    val REQUEST_BODY: AttributeKey<String> = stringKey("http.request.body")
    val RESPONSE_HEADERS: AttributeKey<String> = stringKey("http.response.headers")
    val RESPONSE_BODY_SIZE: AttributeKey<String> = stringKey("http.response.body.size")
}
