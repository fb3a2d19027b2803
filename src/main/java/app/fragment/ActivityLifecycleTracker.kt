/*
 * Turns activity lifecycle callbacks into tracing spans and tracks whether the app is in the
 * foreground. When activity lifecycle tracing is enabled, each callback records the tracked
 * activity and a span named after the current screen and the event. Some events open a root span
 * first, and resume or stop clears earlier roots. A count of started activities decides background
 * and foreground transitions, and each transition is recorded as its own short root span. On
 * resume it also walks the window's views to set up any WebView, and on create it registers a
 * fragment tracer.
 */
package app.fragment

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentContainerView
import app.crashreport.SpanManager
import io.ralvotro.sdk.core.IMQA
import config.OpenTelemetryConfig

object ActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {
    /**
     * Set when the last started activity stops; cleared and reported as a foreground span on the
     * next start.
     */
    var inBackground = false
    // Activities between onStart and onStop: the app goes to the background only when none is.
    private var startedActivities = 0

    /**
     * Opens a root span named "<screen> (<event>)" only when isRootSpan is true, since null and
     * false skip it. It then starts a child span with that same name under it and ends it at once.
     * For example, screen Home and event onActivityResumed give "Home (onActivityResumed)" for
     * both the root and the child.
     */
    fun recordLifecycleSpan(
        isRootSpan: Boolean?,
        eventName: String,
        type: String
    ) {
        val parentSpanName = "${OpenTelemetryConfig.screenName} ($eventName)"
        val spanName = "${OpenTelemetryConfig.screenName} ($eventName)"
        isRootSpan?.let { rootSpan ->
            if (rootSpan) SpanManager.startRootSpan(
                OpenTelemetryConfig.tracer.value,
                parentSpanName,
                type,
                parentSpanName,
                mapOf()
            )
        }
        SpanManager.endChildSpan(parentSpanName, SpanManager.startChildSpan(
            OpenTelemetryConfig.tracer.value,
            parentSpanName,
            type,
            spanName,
            mapOf()
        ))

    }
    /**
     * The name is rebuilt from the current screen name, so this only matches a root opened while
     * the screen name was the same.
     */
    fun clearLifecycleSpan(eventName: String){
        val parentSpanName = "${OpenTelemetryConfig.screenName} ($eventName)"
        SpanManager.clearRootSpan(parentSpanName)
    }

    /**
     * A depth-first pre-order walk that applies action to the view and then to each descendant; a
     * FragmentContainerView and every view inside it are skipped entirely.
     */
    fun forEachView(view: View, action: (View) -> Unit) {
        when (view) {
            is FragmentContainerView -> return
        }
        action(view)
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                forEachView(view.getChildAt(i), action)
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        Log.d("ActivityLifecycle", "onActivityCreated:${activity::class.java.simpleName}")
        if (OpenTelemetryConfig.option.isActivityLifecycleEnabled) {
            OpenTelemetryConfig.trackActivity(activity)
            // Opens this screen's created root; it stays open until onActivityResumed clears it.
            recordLifecycleSpan(true, "onActivityCreated", "render")
        }

        (activity as? FragmentActivity)
            ?.supportFragmentManager
            ?.registerFragmentLifecycleCallbacks(
                FragmentLifecycleTracer(OpenTelemetryConfig.tracer.value),
                /* recursive = */ true
            )
    }

    override fun onActivityStarted(activity: Activity) {
        Log.d("ActivityLifecycle", "onActivityStarted:${activity::class.java.simpleName}")
        // Counted before the option check, so the count stays right even while tracing is off.
        startedActivities++
        if (OpenTelemetryConfig.option.isActivityLifecycleEnabled) {
            OpenTelemetryConfig.trackActivity(activity)
            recordLifecycleSpan(false, "onActivityStarted", "render")
            // Returning from the background: record the foreground transition.
            if (inBackground) {
                inBackground = false
                Log.d("ActivityLifecycle", "App is in the foreground")
                if (OpenTelemetryConfig.option.isActivityLifecycleEnabled) {
                    // The foreground root is opened, given a child, and cleared at once, so the
                    // transition leaves no open root behind.
                    recordLifecycleSpan(true, "Foreground", "app_lifecycle")
                    clearLifecycleSpan("Foreground")
                }
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        Log.d("ActivityLifecycle", "onActivityResumed:${activity::class.java.simpleName}")
        if (IMQA.getOption().isUserEventEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                // Activity event listeners are attached only on API 15 and above.
                IMQA.setActivityEventListener(activity)
        }
        if (OpenTelemetryConfig.option.isActivityLifecycleEnabled) {
            OpenTelemetryConfig.trackActivity(activity)
            recordLifecycleSpan(false, "onActivityResumed", "render")
            // Clears the roots of every render event for this screen, including pause and stop, so
            // a later return to the screen starts from new roots.
            clearLifecycleSpan("onActivityCreated")
            clearLifecycleSpan("onActivityStarted")
            clearLifecycleSpan("onActivityResumed")
            clearLifecycleSpan("onActivityPaused")
            clearLifecycleSpan("onActivityStopped")
        }
        val decorView = activity.window.decorView
        // Every WebView in the window outside fragment containers gets JavaScript turned on and a
        // page-start client; this repeats on each resume.
        forEachView(decorView, WebViewConfigurer)
    }

    override fun onActivityPaused(activity: Activity) {
        Log.d("ActivityLifecycle", "onActivityPaused:${activity::class.java.simpleName}")
        if (OpenTelemetryConfig.option.isActivityLifecycleEnabled) {
            recordLifecycleSpan(true, "onActivityPaused", "render")
        }
    }

    override fun onActivityStopped(activity: Activity) {
        Log.d("ActivityLifecycle", "onActivityStopped:${activity::class.java.simpleName}")
        // Decremented regardless of the option, mirroring the increment in onActivityStarted.
        startedActivities--
        if (OpenTelemetryConfig.option.isActivityLifecycleEnabled) {
            recordLifecycleSpan(false, "onActivityStopped", "render")
            clearLifecycleSpan("onActivityPaused")
            clearLifecycleSpan("onActivityStopped")
            // Another activity of the app is still started, as when one screen opens the next.
            if (startedActivities > 0) return
            // Reached only when no activity remains started; for example, one start followed by
            // one stop gives 0. With tracing off, this flag is never set, so no foreground span
            // follows.
            inBackground = true
            Log.d("ActivityLifecycle", "App is in the background")
            if (OpenTelemetryConfig.option.isActivityLifecycleEnabled) {
                recordLifecycleSpan(true, "Background", "app_lifecycle")
                clearLifecycleSpan("Background")
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        Log.d("ActivityLifecycle", "onActivityDestroyed:${activity::class.java.simpleName}")
        if (OpenTelemetryConfig.option.isActivityLifecycleEnabled) {
            OpenTelemetryConfig.trackActivity(activity)
            // The destroyed root is opened and cleared in the same call, so nothing stays open
            // after the activity is gone.
            recordLifecycleSpan(true, "onActivityDestroyed", "render")
            clearLifecycleSpan("onActivityDestroyed")
        }
    }
}
