/*
 * Acts as the process-wide telemetry entry point: `setup` stores the options once, then
 * `initialize` wires up the whole SDK in a fixed order. That order is OpenTelemetry, a session
 * marker span, network monitoring, an ANR watchdog, a chained crash handler, activity lifecycle
 * tracking, a span describing why the previous process exited, and pending crash logs. The session
 * id is made once per process and written to `session_id.txt` at the end of `initialize`, so the
 * next launch reads it back as the previous session id. The last screen name and type are kept in
 * their own files the same way. `setup` must come before `initialize`, `sendClickEvent` or
 * `setActivityEventListener`, because reading the lateinit `options` earlier throws.
 */
package io.ralvotro.sdk.core

import android.app.Activity
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.annotation.RequiresApi
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import attributes.SpanAttributeKeys
import app.clicks.ClickListenerRebinder
import config.OpenTelemetryConfig
import app.crash.CrashHandler
import app.crashreport.CrashLogReporter
import app.crashreport.SpanManager
import app.fragment.ActivityLifecycleTracker
import app.log.LogEmitter
import app.network.NetworkMonitor
import com.github.anrwatchdog.ANRError
import com.github.anrwatchdog.ANRWatchDog
import exitinfo.ExitReasonCollector
import io.ralvotro.sdk.Version
import io.ralvotro.sdk.custom.CustomAttributes
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.StatusCode
import io.opentelemetry.api.trace.Tracer
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import netinfo.AppMetadata
import telemetry.tracing.SpanAttributes
import kotlin.jvm.JvmStatic

object IMQA {

    /**
     * A random UUID with its dashes removed, giving 32 hex characters; it is fixed for as long as
     * this object lives in the process.
     */
    private val sessionId: String = UUID.randomUUID().toString().replace("-", "")
    lateinit var appContext: Context
    lateinit var versionName: String
    private lateinit var options: IMQAOption
    /**
     * Makes `setup` first-call-wins: once it is true, later options are ignored.
     */
    private var optionsSetUp = false
    /**
     * Guards the one-time wiring in `initialize`; `resetInitialized` is the only place that clears
     * it.
     */
    private var initialized = false
    var custom: CustomAttributes = CustomAttributes()
    /**
     * Holds the click span name only while a click has started a network request; otherwise it is
     * reset to "".
     */
    var clickRootSpanName: String = ""
    @JvmStatic
    fun setup(option: IMQAOption): IMQA {
        if (!optionsSetUp) {
            options = option
            optionsSetUp = true
        }
        return this
    }


    @JvmStatic
    fun initialize(context: Context, application : Application) {
        if(!optionsSetUp){
            Log.e("IMQA", "Option Not Setup")
            return
        }
        // Sampling is checked before the `initialized` flag, so every call, even one after a
        // successful initialize, logs a sampling outcome.
        if (options.shouldSendEvent()) {
            Log.d("IMQA", "[IMQA] Event successfully sent. Sample rate: ${options.sampleRate}")
        } else {
            Log.d("IMQA", "[IMQA] Event skipped. Sample rate: ${options.sampleRate}")
            return
        }

        if (!initialized) {
            appContext = context
            // A package whose `versionName` is null gets "".
            versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

            try {
                // A failure here is only logged; if `sdk` is still null afterwards, the `!!` below
                // throws NullPointerException, which the surrounding catch logs.
                OpenTelemetryConfig.initialize(context.packageName, options.collectorURL)
            } catch (e: Exception) {
                Log.e("IMQA", e.message ?: "")
            }

            if (options.isSessionEnabled) {
                try {
                    val sdk = OpenTelemetryConfig.sdk!!
                    val tracer: Tracer = sdk.getTracer("imqa-sdk-android", Version.VERSION_TEXT)
                    // The span is started and ended at once with no parent, so it is a zero-length
                    // marker for the new session.
                    SpanAttributes
                        .addSpanAttributes(
                            tracer.spanBuilder("New Session Started"),
                            "session"
                        )
                        .setNoParent()
                        .startSpan()
                        .end()
                } catch (e: Exception) {
                    Log.e("IMQA", "Failed to create session span: ${e.message}", e)
                }
            }

            try {
                NetworkMonitor.startMonitoring(context)
            } catch (e: Exception) {
                Log.e("IMQA", "Failed to register network observer: ${e.message}", e)
            }

            this.startAnrWatchDog()

            val defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
            // The handler that was installed before is handed to `CrashHandler`, which becomes the
            // new default for all threads.
            Thread.setDefaultUncaughtExceptionHandler(CrashHandler(defaultExceptionHandler))

            application.registerActivityLifecycleCallbacks(ActivityLifecycleTracker)

            // Reports why the previous process exited as a span
            if (options.isExitInfoEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    val exitInfo = ExitReasonCollector.collectExitReasons()

                    // For example, a reason code of `REASON_ANR` or `REASON_CRASH` gets a fixed
                    // title; any other code uses the recorded reason message, which may print as
                    // "null".
                    val exitName = when (exitInfo["reason.code"]) {
                        ApplicationExitInfo.REASON_ANR -> "[Exit Info] ANR 발생으로 애플리케이션 종료"
                        ApplicationExitInfo.REASON_CRASH -> {
                            "[Exit Info] 처리되지 않은 예외 발생으로 애플리케이션 종료"
                        }
                        else -> "[Exit Info] ${exitInfo["reason.message"]}"
                    }
                    // Only exits the user asked for or stopped count as OK; crashes, ANRs and
                    // every other reason are ERROR.
                    val exitStatus = when (exitInfo["reason.code"]) {
                        ApplicationExitInfo.REASON_USER_REQUESTED,
                        ApplicationExitInfo.REASON_USER_STOPPED-> StatusCode.OK
                        else -> StatusCode.ERROR
                    }
                    // A missing timestamp falls back to now; a non-numeric one throws
                    // NumberFormatException, which the catch below logs.
                    val exitTimeMillis: Long = exitInfo["exit.timestamp"]?.toString()?.toLong() ?: System.currentTimeMillis()

                    val sdk = OpenTelemetryConfig.sdk!!
                    val tracer: Tracer = sdk.getTracer("imqa-sdk-android", Version.VERSION_TEXT)
                    // `getPrevSessionId` runs before `session_id.txt` is rewritten further down,
                    // so it still returns the previous process's id. A missing map key becomes the
                    // text "null" through `toString()`.
                    val span: Span = tracer.spanBuilder(exitName)
                        .setAttribute(SpanAttributeKeys.PREV_SESSION_ID, getPrevSessionId())
                        .setAttribute(SpanAttributeKeys.SPAN_TYPE, "exit_info")
                        .setAttribute(SpanAttributeKeys.LAST_SCREEN_NAME, getLastScreenName())
                        .setAttribute(SpanAttributeKeys.LAST_SCREEN_TYPE, getLastScreenType())
                        .setAttribute(SpanAttributeKeys.PROCESS_ID, exitInfo["process.id"].toString())
                        .setAttribute(SpanAttributeKeys.PROCESS_NAME, exitInfo["process.name"].toString())
                        .setAttribute(SpanAttributeKeys.APP_METADATA, AppMetadata.metadata)
                        .setAttribute(SpanAttributeKeys.EXIT_DATE, exitInfo["exit.date"].toString())
                        .setAttribute(SpanAttributeKeys.EXIT_TIMESTAMP, exitInfo["exit.timestamp"].toString())
                        .setAttribute(SpanAttributeKeys.REASON_CODE, exitInfo["reason.code"].toString())
                        .setAttribute(SpanAttributeKeys.REASON_MESSAGE, exitInfo["reason.message"].toString())
                        .setAttribute(SpanAttributeKeys.DESCRIPTION, exitInfo["description"].toString())
                        .setNoParent()
                        .setStartTimestamp(exitTimeMillis, TimeUnit.MILLISECONDS)
                        .startSpan()

                    // The span starts and ends at the same exit time, and the log carries its span
                    // context so both can be linked.
                    span.setStatus(exitStatus)
                    span.addEvent(exitName, exitTimeMillis, TimeUnit.MILLISECONDS)
                    LogEmitter.emitInfoLog(exitName,span.spanContext)

                    span.end(exitTimeMillis, TimeUnit.MILLISECONDS)
                } catch (e: Exception) {
                    Log.e("IMQA", "Failed to record exit info span: ${e.message}", e)
                }
            }

            try {
                CrashLogReporter.sendCrashLog(appContext, null)
            } catch (e: Exception) {
                Log.e("IMQA", "Failed to check crash logs: ${e.message}", e)
            }

            // The flag is set before the session file is written, so a write failure does not undo
            // initialization.
            initialized = true
            // This write overwrites the previous process's id, which must already have been read
            // by the exit-info step above.
            val file = File(appContext.filesDir, "session_id.txt")
            try {
                FileWriter(file).use { writer ->
                    writer.write(sessionId)
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

            Log.d("IMQA", "IMQA has been initialized with sessionId: $sessionId")
        } else {
            Log.d("IMQA", "IMQA is already initialized.")
        }
    }

    @JvmStatic
    fun getOption(): IMQAOption {
        return options
    }

    @JvmStatic
    fun getContext(): Context {
        return appContext
    }

    @JvmStatic
    fun getSessionId(): String {
        return sessionId
    }


    @JvmStatic
    fun resetInitialized(){
        initialized = false
        Log.d("IMQA", "IMQA has been reset.")
    }

    @JvmStatic
    fun sendClickEvent(view: View, isNetworkRequest: Boolean = false) {
        Log.d("IMQA", "IMQA:SendClickEventHandler")

        if (options.sendTelemetry) {
            clickRootSpanName = ""
            val buttonText = if (view is Button) view.text.toString() else ""

            // A view without a resource id (or with one made at run time) has no entry name: "".
            val idName = try {
                view.context.resources.getResourceEntryName(view.id)
            } catch (e: Resources.NotFoundException) {
                ""
            }
            val spanNameText = if (buttonText.isNotEmpty()) {
                "$buttonText ($idName) [Click]"
            } else {
                "$idName [Click]"
            }

            // The name is kept so that a network call started by this click can find the root span
            // under it.
            if (isNetworkRequest) {
                clickRootSpanName = spanNameText
            }

            if (view.context is Activity) {
                // Only a FragmentActivity has fragments to look through; a plain Activity has none.
                val activity = view.context as Activity
                OpenTelemetryConfig.trackActivity(activity)

                val fragments: List<Fragment> = (activity as? FragmentActivity)?.supportFragmentManager?.fragments ?: emptyList()
                // A fragment is tracked only if looking up the id in its view returns this very
                // instance, so an equal id in another fragment does not match.
                for (fragment in fragments) {
                    if (fragment.view != null) {
                        val targetView = fragment.requireView().findViewById<View>(view.id)
                        if (targetView === view) {
                            OpenTelemetryConfig.trackFragment(fragment)
                        }
                    }
                }
            } else if (view.context is ContextWrapper) {
                val baseContext = (view.context as ContextWrapper).baseContext
                if (baseContext is Activity) {
                    OpenTelemetryConfig.trackActivity(baseContext)
                }
            }

            Log.d("SendClickEventHandler", "currentScreen:${OpenTelemetryConfig.screenName}")

            SpanManager.startRootSpan(
                OpenTelemetryConfig.tracer.value, spanNameText, "event", spanNameText,
                mapOf(
                    SpanAttributeKeys.SPAN_KIND to "client",
                    SpanAttributeKeys.SPAN_STATUS to "ok",
                    SpanAttributeKeys.SPAN_TYPE to "event",
                    SpanAttributeKeys.EVENT_TYPE to "click",
                    SpanAttributeKeys.CONTEXT_CLASS_NAME to view.context.javaClass.simpleName,
                    SpanAttributeKeys.BUTTON_TEXT to buttonText
                )
            )

            // Without a network request, the root span is cleared right after it is started, under
            // the same name.
            if (!isNetworkRequest) {
                clickRootSpanName = ""
                SpanManager.clearRootSpan(spanNameText)
            }
        }
    }

    /**
     * A single instance is shared by all activities passed to `setActivityEventListener`.
     */
    private val viewClickTracker: ClickListenerRebinder = ClickListenerRebinder()

    @RequiresApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    fun setActivityEventListener(activity: Activity) {
        if(options.sendTelemetry){
            val rootView = activity.window.decorView.rootView
            if (rootView is ViewGroup) {
                viewClickTracker.attachClickListeners(rootView)
            }
        }
    }

    /**
     * Called from the watchdog's listener; the wrapping RuntimeException is uncaught on that
     * thread, so it goes to the default uncaught exception handler.
     */
    private fun rethrowAnrError(e: ANRError) {
        e.fillInStackTrace()
        throw RuntimeException(e)
    }

    private fun startAnrWatchDog() {
        // Does nothing when ANR reporting is off; a failure to start is sent as an error log
        // rather than thrown.
        if (!options.isANREnabled) return

        try {
            val watchDog = ANRWatchDog()
                .setReportMainThreadOnly()
                .setIgnoreDebugger(true)
                .setANRListener { e -> rethrowAnrError(e) }
            watchDog.start()
        } catch (e: Exception) {
            LogEmitter.emitErrorLog(
                "IMQA",
                "Failed to initialize ANR WatchDog: ${e.message}",
                e,
                null
            )
        }
    }
    /**
     * Overwrites the file on every call; it needs `appContext`, so it must not run before
     * `initialize` has set it.
     */
    fun writeLastScreenName(screenName: String) {
        val file = File(appContext.filesDir, "last_screen_name.txt")
        try {
            FileWriter(file).use { writer ->
                writer.write(screenName)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Returns only the first line, or "" when the file is missing, empty or cannot be read.
     */
    fun getLastScreenName(): String {
        val file = File(appContext.filesDir, "last_screen_name.txt")
        if (!file.exists()) return ""
        return try {
            BufferedReader(FileReader(file)).use { reader ->
                val lastScreenName = reader.readLine()
                Log.d("IMQA", "last_screen_name : $lastScreenName")
                lastScreenName ?: ""
            }
        } catch (e: IOException) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * Same scheme as the screen name: each call replaces the whole file, and `getLastScreenType`
     * reads back only its first line.
     */
    fun writeLastScreenType(screenType: String) {
        val file = File(appContext.filesDir, "last_screen_type.txt")
        try {
            FileWriter(file).use { writer ->
                writer.write(screenType)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Returns "" when the file is missing, empty or unreadable.
     */
    fun getLastScreenType(): String {
        val file = File(appContext.filesDir, "last_screen_type.txt")
        if (!file.exists()) return ""
        return try {
            BufferedReader(FileReader(file)).use { reader ->
                val lastScreenType = reader.readLine()
                Log.d("IMQA", "last_screen_type : $lastScreenType")
                lastScreenType ?: ""
            }
        } catch (e: IOException) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * Returns the previous process's id while `initialize` is running; after `initialize` has
     * written the file, it returns the current `sessionId`.
     */
    fun getPrevSessionId(): String {
        val file = File(appContext.filesDir, "session_id.txt")
        if (!file.exists()) return ""
        return try {
            BufferedReader(FileReader(file)).use { reader ->
                val prevSessionId = reader.readLine()
                Log.d("IMQA", "prev_session_id : $prevSessionId")
                prevSessionId ?: ""
            }
        } catch (e: IOException) {
            e.printStackTrace()
            ""
        }
    }

}
