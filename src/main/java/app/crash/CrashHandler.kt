/*
 * Records an uncaught exception and then hands it to the handler that was installed before. When
 * crash reporting is enabled, it starts a root OpenTelemetry span with error status and makes it
 * current. It then appends one record to crash.log in the app's files directory, one field per
 * line: trace context, session id, screen name and type, timestamp, user as JSON, quoted message
 * and stack trace.
 */
package app.crash

import android.util.Log
import io.ralvotro.sdk.Version
import io.ralvotro.sdk.core.IMQA
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.StatusCode
import config.OpenTelemetryConfig
import attributes.SpanAttributeKeys
import netinfo.AppMetadata
import org.json.JSONObject
import telemetry.tracing.SpanAttributes
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.util.Date

class CrashHandler(val defaultHandler: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        Log.e("IMQAExceptionHandler", "Uncaught exception in thread: ${thread.name}", throwable)

        // With crash reporting off, nothing is recorded and control goes straight to the default
        // handler.
        if (IMQA.getOption().isCrashEnabled) {
           // A null message becomes the text "null" through toString, both in the span name and in
           // its attribute.
           val spanBuilder = OpenTelemetryConfig.sdk!!.getTracer("imqa-sdk-android", Version.VERSION_TEXT).spanBuilder(throwable.message.toString())
            SpanAttributes.addSpanAttributes(spanBuilder, "crash")
                .setAttribute(SpanAttributeKeys.EXCEPTION_MESSAGE, throwable.message.toString())
                .setAttribute(SpanAttributeKeys.EXCEPTION_STACKTRACE, throwable.stackTraceToString())
                .setNoParent()
                .startSpan()
                .setStatus(StatusCode.ERROR)
                .makeCurrent()

            val crashLogFile = File(IMQA.getContext().filesDir, "crash.log")

            // makeCurrent above made the crash span current on this thread, so this returns it.
            val span = Span.current()
            try {
                // The file is opened in append mode, so each crash adds its record after the
                // earlier ones.
                val writer = FileWriter(crashLogFile, true)
                writer.append(span.spanContext.traceId).append('\n')
                writer.append(span.spanContext.spanId).append('\n')
                writer.append(span.spanContext.traceFlags.asByte().toString()).append('\n')
                writer.append(span.spanContext.traceState.toString()).append('\n')
                writer.append(IMQA.getSessionId()).append('\n')
                // A null or blank screen name or type is written as "noscreen", so every record
                // keeps the same fixed lines ahead of the stack trace.
                if (!OpenTelemetryConfig.screenName.isNullOrBlank()) {
                    writer.append(OpenTelemetryConfig.screenName).append('\n')
                }else{
                    writer.append("noscreen").append('\n')
                }
                if (!OpenTelemetryConfig.screenType.isNullOrBlank()){
                writer.append(OpenTelemetryConfig.screenType).append('\n')
                }else{
                writer.append("noscreen").append('\n')
                }
                writer.append(Date().time.toString()).append('\n')
                val userJson = JSONObject().put("user", IMQA.custom.userId)
                writer.append(userJson.toString()).append('\n')
                // Written as a JSON string, so line breaks in the message stay on its one line.
                writer.append(JSONObject.quote(throwable.message.toString())).append('\n')
                // This is the last field and the only one that spans several lines.
                writer.append(throwable.stackTraceToString()).append('\n')
                writer.flush()
                writer.close()
            } catch (e: IOException) {
                Log.e("IMQAExceptionHandler", "Failed to write exception to file", e)
            }
        }

        // This runs whether or not a record was written; with no previous handler, nothing further
        // happens here.
        defaultHandler?.uncaughtException(thread, throwable)
    }

}
