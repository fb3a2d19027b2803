/*
 * Turns a crash record that an earlier run left in the app's files directory into one
 * OpenTelemetry span and one error log record, and deletes the record. sendCrashLog reads
 * crash.log line by line. The first ten lines hold fixed fields: trace id, span id, trace flag,
 * trace state, session id, screen name, screen type, timestamp in milliseconds, a user JSON line
 * and a JSON-quoted message. The remaining lines are the stack trace. It hands the parsed fields
 * to emitErrorLog, which writes to logcat and to the shared LogEmitter builder.
 * OpenTelemetryConfig.sdk must be set before sendCrashLog runs, or the non-null assertion throws.
 */
package app.crashreport

import android.content.Context
import android.util.Log
import app.log.LogEmitter
import attributes.SpanAttributeKeys.APP_CPU_USAGE_KEY
import attributes.SpanAttributeKeys.APP_MEMORY_USAGE_KEY
import attributes.SpanAttributeKeys.AREA_CODE_KEY
import attributes.SpanAttributeKeys.BATTERY_LEVEL_KEY
import attributes.SpanAttributeKeys.BRAND_KEY
import attributes.SpanAttributeKeys.CPU_CORES_KEY
import attributes.SpanAttributeKeys.DEVICE_ID_KEY
import attributes.SpanAttributeKeys.FREE_MEMORY_KEY
import attributes.SpanAttributeKeys.IS_CHARGING_KEY
import attributes.SpanAttributeKeys.LOG_EXCEPTION_TYPE_KEY
import attributes.SpanAttributeKeys.LOG_MESSAGE_KEY
import attributes.SpanAttributeKeys.LOG_SCREEN_NAME_KEY
import attributes.SpanAttributeKeys.LOG_SPAN_ID_KEY
import attributes.SpanAttributeKeys.LOG_STACKTRACE_KEY
import attributes.SpanAttributeKeys.LOG_TAG_KEY
import attributes.SpanAttributeKeys.LOG_TRACE_ID_KEY
import attributes.SpanAttributeKeys.MANUFACTURER_KEY
import attributes.SpanAttributeKeys.MESSAGE_KEY
import attributes.SpanAttributeKeys.MOBILE_NETWORK_KEY
import attributes.SpanAttributeKeys.MODEL_KEY
import attributes.SpanAttributeKeys.NETWORK_AVAILABLE_KEY
import attributes.SpanAttributeKeys.SCREEN_KEY
import attributes.SpanAttributeKeys.SCREEN_NAME_KEY
import attributes.SpanAttributeKeys.SDK_VERSION_KEY
import attributes.SpanAttributeKeys.SESSION_ID_KEY
import attributes.SpanAttributeKeys.SPAN_TYPE_KEY
import attributes.SpanAttributeKeys.STACKTRACE_KEY
import attributes.SpanAttributeKeys.TOTAL_MEMORY_KEY
import attributes.SpanAttributeKeys.TYPE_KEY
import attributes.SpanAttributeKeys.USER_ID_KEY
import attributes.SpanAttributeKeys.WIFI_NETWORK_KEY
import io.ralvotro.sdk.Version
import io.ralvotro.sdk.core.IMQA
import io.opentelemetry.api.logs.Severity
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.StatusCode
import java.io.File
import java.io.FileReader
import java.util.concurrent.TimeUnit
import netinfo.AppMetadata
import org.json.JSONArray
import config.OpenTelemetryConfig

object CrashLogReporter {
    /**
     * Returns without touching anything when the file is missing. rootSpan is used only to tie the
     * empty-file debug log to its span context.
     */
    fun sendCrashLog(context: Context, rootSpan: Span?) {
        val crashLogFile = File(context.filesDir, "crash.log")
        if (!crashLogFile.exists()) {
            LogEmitter.emitDebugLog("File Not Exist", null)
            return
        }

        // read lines
        val lines = FileReader(crashLogFile).use { it.readLines() }
        // An empty file is not deleted, so it is found and checked again on the next call.
        if (lines.isEmpty()) {
            LogEmitter.emitDebugLog("File Empty", rootSpan?.spanContext)
            return
        }

        // A record cut short (the process died while writing it) is dropped, so that it is not
        // read again on every launch.
        if (lines.size < 10 || lines[2].toByteOrNull() == null || lines[7].toLongOrNull() == null) {
            // For example, a record of nine lines, a third line of "x" where the trace flag should
            // be, or a non-numeric timestamp line all lead here, and no span or log is sent.
            crashLogFile.delete()
            return
        }

        // read the last crash log
        val crashTraceId = lines[0]
        val crashSpanId = lines[1]
        // The trace flag is read but never used below.
        val crashTraceFlag = lines[2].toByte()
        val crashTraceState = lines[3]
        val crashSessionId = lines[4]
        val crashScreenName = lines[5]
        val crashScreenType = lines[6]
        val crashTimestamp = lines[7].toLong()
        val crashUserJson = lines[8]
        // The message is a JSON string; a line that is not one is taken as it stands.
        val errorMessage = runCatching { JSONArray("[${lines[9]}]").getString(0) }.getOrDefault(lines[9])
        // Lines from the eleventh on are rejoined with newlines. A record of exactly ten lines
        // gives an empty stack trace.
        val crashLog = lines.drop(10).joinToString("\n")

        // reset crashLogFile
        crashLogFile.delete()

        // The text before the first colon of the trace is used. "java.lang.IllegalStateException:
        // bad" gives "java.lang.IllegalStateException". A trace with no colon is taken whole, and
        // an empty trace gives an empty span name.
        val exceptionType = crashLog.substringBefore(":")
        // The kind is chosen from the message alone. Any message containing ANRError marks the
        // span anr, whatever the exception type.
        val spanType = if (errorMessage.contains("ANRError")) "anr" else "crash"

        // create crash log span
        val openTelemetry = OpenTelemetryConfig.sdk!!
        val tracer = openTelemetry.getTracer("imqa-sdk-android", Version.VERSION_TEXT)
        // Session, screens, timestamp, message and trace come from the record. User, area, device,
        // battery, CPU, memory and network values are read now, in the current launch. CPU cores
        // is always sent as an empty string. The record's trace and span ids are not set on this
        // span; they reach only the log record.
        val crashSpan = tracer.spanBuilder(exceptionType)
            .setAttribute(SESSION_ID_KEY, crashSessionId)
            .setStartTimestamp(crashTimestamp, TimeUnit.MILLISECONDS)
            .setAttribute(SDK_VERSION_KEY, AppMetadata.sdkVersion)
            .setAttribute(SCREEN_NAME_KEY, crashScreenName)
            .setAttribute(SCREEN_KEY, crashScreenType)
            .setAttribute(SPAN_TYPE_KEY, spanType)
            .setAttribute(USER_ID_KEY, IMQA.custom.userId)
            .setAttribute(AREA_CODE_KEY, IMQA.custom.areaCode)
            .setAttribute(DEVICE_ID_KEY, AppMetadata.deviceInfo?.toJson()?.optString("deviceId", "") ?: "")
            .setAttribute(MANUFACTURER_KEY, AppMetadata.deviceInfo?.toJson()?.optString("manufacturer", "") ?: "")
            .setAttribute(BRAND_KEY, AppMetadata.deviceInfo?.toJson()?.optString("brand", "") ?: "")
            .setAttribute(MODEL_KEY, AppMetadata.deviceInfo?.toJson()?.optString("model", "") ?: "")
            .setAttribute(CPU_CORES_KEY, "")
            .setAttribute(BATTERY_LEVEL_KEY, AppMetadata.batteryInfo?.toJson()?.optString("level") ?: "")
            .setAttribute(IS_CHARGING_KEY, AppMetadata.batteryInfo?.toJson()?.optString("isCharging") ?: "")
            .setAttribute(APP_CPU_USAGE_KEY, AppMetadata.cpuInfo?.user?.toString() ?: "")
            .setAttribute(TOTAL_MEMORY_KEY, AppMetadata.memoryInfo?.toJson()?.optString("totalMemory") ?: "")
            .setAttribute(FREE_MEMORY_KEY, AppMetadata.memoryInfo?.toJson()?.optString("freeMemory") ?: "")
            .setAttribute(APP_MEMORY_USAGE_KEY, AppMetadata.memoryInfo?.toJson()?.optString("allocated") ?: "")
            .setAttribute(NETWORK_AVAILABLE_KEY, AppMetadata.networkInfo?.toJson()?.optString("availableNetwork") ?: "")
            .setAttribute(MOBILE_NETWORK_KEY, AppMetadata.networkInfo?.toJson()?.optString("hasMobileData") ?: "")
            .setAttribute(WIFI_NETWORK_KEY, AppMetadata.networkInfo?.toJson()?.optString("hasWifi") ?: "")
            .setAttribute(TYPE_KEY, exceptionType)
            .setAttribute(MESSAGE_KEY, errorMessage)
            .setAttribute(STACKTRACE_KEY, crashLog)
            .startSpan()
            .setStatus(StatusCode.ERROR)

        // report crash
        emitErrorLog(
            errorLevel = Severity.ERROR,
            errorTag = "CrashLogManager",
            errorType = exceptionType,
            errorMessage = errorMessage,
            errorStackTrace = crashLog,
            sessionId = crashSessionId,
            screenName = crashScreenName,
            traceId = crashTraceId,
            spanId = crashSpanId
        )

        // end crash log span
        crashSpan.end(crashTimestamp, TimeUnit.MILLISECONDS)
    }

    /**
     * Writes to logcat first, then fills the shared LogEmitter.logRecordBuilder and emits it. When
     * that builder is null the call chain stops, and only the logcat lines are written.
     */
    private fun emitErrorLog(
        errorLevel: Severity,
        errorTag: String,
        errorType: String,
        errorMessage: String,
        errorStackTrace: String,
        sessionId: String,
        traceId: String,
        spanId: String,
        screenName: String
    ) {
        // map the OpenTelemetry severity number to its severity text
        val severityText = when (errorLevel.severityNumber) {
            in 1..4 -> "TRACE"
            in 5..8 -> "DEBUG"
            in 9..12 -> "INFO"
            in 13..16 -> "WARN"
            in 17..20 -> "ERROR"
            in 21..24 -> "FATAL"
            else -> "Unknown"
        }

        // For example, Severity.ERROR has number 17, so the text is "ERROR". The three logcat
        // lines are written whether or not the builder below exists.
        Log.e(errorTag, "type:$errorType")
        Log.e(errorTag, "severityText:$severityText")
        Log.e(errorTag, "stacktrace:$errorStackTrace")

        // User id and area code come from the current settings, not from the crash record.
        LogEmitter.logRecordBuilder
            ?.setSeverity(errorLevel)
            ?.setSeverityText(severityText)
            ?.setBody(errorMessage)
            ?.setAttribute(LOG_TAG_KEY, errorTag)
            ?.setAttribute(SESSION_ID_KEY, sessionId)
            ?.setAttribute(USER_ID_KEY, IMQA.custom.userId)
            ?.setAttribute(AREA_CODE_KEY, IMQA.custom.areaCode)
            ?.setAttribute(LOG_TRACE_ID_KEY, traceId)
            ?.setAttribute(LOG_SPAN_ID_KEY, spanId)
            ?.setAttribute(LOG_EXCEPTION_TYPE_KEY, errorType)
            ?.setAttribute(LOG_MESSAGE_KEY, errorMessage)
            ?.setAttribute(LOG_STACKTRACE_KEY, errorStackTrace)
            ?.setAttribute(LOG_SCREEN_NAME_KEY, screenName)
            ?.emit()
    }
}
