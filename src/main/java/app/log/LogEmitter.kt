/*
 * Sends log records through the OpenTelemetry logs bridge of OpenTelemetryConfig.sdk and mirrors
 * each message to Logcat. One logger is built when the companion is first used, and each emit
 * function takes a new builder from it, sets the shared IMQA attributes (tag, session, user, area
 * code, trace and span ids) plus body and severity, then emits. Logcat output happens on every
 * call, while the record is emitted only if the IMQA option for that level is on. The error
 * variant also adds the exception type, message and stack trace.
 */
package app.log

import android.util.Log
import attributes.SpanAttributeKeys
import io.ralvotro.sdk.core.IMQA
import io.opentelemetry.api.logs.LogRecordBuilder
import io.opentelemetry.api.logs.Severity
import io.opentelemetry.api.trace.SpanContext
import config.OpenTelemetryConfig

/**
 * Has no instance members; callers reach each function through the companion by the class name.
 */
abstract class LogEmitter {

    companion object {
        /**
         * The logger is built once when the companion is first touched; sdk must already be set,
         * or the !! throws at that point. Each read gives a new builder, so no record takes the
         * attributes of another, on any thread.
         */
        private val logger = OpenTelemetryConfig.sdk!!.logsBridge.loggerBuilder("imqa-sdk-android").build()
        val logRecordBuilder: LogRecordBuilder get() = logger.logRecordBuilder()

        // Maps the OpenTelemetry severity number ranges to their short text form.
        private val Severity.severityText: String
            get() = when (severityNumber) {
                // Worked example: Severity.INFO carries number 9, so it maps to "INFO";
                // UNDEFINED_SEVERITY_NUMBER with 0 falls to "Unknown".
                1, 2, 3, 4 -> "TRACE"
                5, 6, 7, 8 -> "DEBUG"
                9, 10, 11, 12 -> "INFO"
                13, 14, 15, 16 -> "WARN"
                17, 18, 19, 20 -> "ERROR"
                21, 22, 23, 24 -> "FATAL"
                else -> "Unknown"
            }

        /**
         * Logs data to Logcat under the tag "CrashLogManager" on each call, and emits a DEBUG
         * record with that tag only if isDebugLogEnabled.
         */
        fun emitDebugLog(data:String, spanContext: SpanContext?) {
            val tag = "CrashLogManager"
            val opt = IMQA.getOption()
            Log.d(tag, data)
            if (opt.isDebugLogEnabled) {
                // A null spanContext sets the trace and span id attributes to empty strings rather
                // than leaving them out.
                logRecordBuilder
                    .setAttribute(SpanAttributeKeys.TAG, tag)
                    ?.setAttribute(SpanAttributeKeys.SESSION_ID, IMQA.getSessionId())
                    ?.setAttribute(SpanAttributeKeys.USER_ID, IMQA.custom.userId)
                    ?.setAttribute(SpanAttributeKeys.AREA_CODE, IMQA.custom.areaCode)
                    ?.setAttribute(SpanAttributeKeys.TRACE_ID, spanContext?.traceId ?: "")
                    ?.setAttribute(SpanAttributeKeys.SPAN_ID, spanContext?.spanId ?: "")
                    ?.setBody(data)
                    ?.setSeverityText(Severity.DEBUG.severityText)
                    ?.setSeverity(Severity.DEBUG)
                    ?.emit()
            }
        }

        /**
         * Same flow as emitDebugLog, with tag "IMQA", Logcat info level and INFO severity, gated
         * by isInfoLogEnabled.
         */
        fun emitInfoLog(data:String, spanContext: SpanContext?) {
            val tag = "IMQA"
            val opt = IMQA.getOption()
            Log.i(tag, data)
            if (opt.isInfoLogEnabled) {
                logRecordBuilder
                    ?.setAttribute(SpanAttributeKeys.TAG, tag)
                    ?.setAttribute(SpanAttributeKeys.SESSION_ID, IMQA.getSessionId())
                    ?.setAttribute(SpanAttributeKeys.USER_ID, IMQA.custom.userId)
                    ?.setAttribute(SpanAttributeKeys.AREA_CODE, IMQA.custom.areaCode)
                    ?.setAttribute(SpanAttributeKeys.TRACE_ID, spanContext?.traceId ?: "")
                    ?.setAttribute(SpanAttributeKeys.SPAN_ID, spanContext?.spanId ?: "")
                    ?.setBody(data)
                    ?.setSeverityText(Severity.INFO.severityText)
                    ?.setSeverity(Severity.INFO)
                    ?.emit()
            }
        }

        /**
         * The caller's tag goes to both Logcat and the TAG attribute; data becomes both the
         * MESSAGE attribute and the record body.
         */
        fun emitErrorLog(tag:String,data:String,  throwable: Throwable?, spanContext: SpanContext?) {
            val opt = IMQA.getOption()
            val message = data
            // Keeps the throwable's string up to the first colon, so IllegalStateException("x")
            // gives "java.lang.IllegalStateException"; a null throwable gives "null".
            val type = "$throwable".substringBefore(":")
            val severity = Severity.ERROR
            // A null throwable yields an empty stacktrace attribute.
            val stacktrace = throwable?.stackTraceToString() ?: ""
            Log.e(tag, "type:$type")
            Log.e(tag, "severityText:${severity.severityText}")
            // Logcat gets the type, severity text and throwable string but neither data nor the
            // full stack trace; those reach only the emitted record.
            Log.e(tag, "stacktrace:$throwable")

            if (opt.isErrorLogEnabled) {
                logRecordBuilder
                    ?.setAttribute(SpanAttributeKeys.TAG, tag)
                    ?.setAttribute(SpanAttributeKeys.SESSION_ID, IMQA.getSessionId())
                    ?.setAttribute(SpanAttributeKeys.USER_ID, IMQA.custom.userId)
                    ?.setAttribute(SpanAttributeKeys.AREA_CODE, IMQA.custom.areaCode)
                    ?.setAttribute(SpanAttributeKeys.TRACE_ID, spanContext?.traceId ?: "")
                    ?.setAttribute(SpanAttributeKeys.SPAN_ID, spanContext?.spanId ?: "")
                    ?.setAttribute(SpanAttributeKeys.EXCEPTION_TYPE, type)
                    ?.setAttribute(SpanAttributeKeys.MESSAGE, message)
                    ?.setAttribute(SpanAttributeKeys.STACKTRACE, stacktrace)
                    ?.setBody(message)
                    ?.setSeverityText(severity.severityText)
                    ?.setSeverity(severity)
                    ?.emit()
            }
        }
    }
}
