/*
 * Traces fragment lifecycle callbacks as OpenTelemetry spans named from the current
 * OpenTelemetryConfig.screenName and the callback name, such as "Home (onFragmentStarted)". Each
 * callback logs to Logcat, and only when the IMQA option isFragmentLifecycleEnabled is set does it
 * record a span through recordSpan and, in some callbacks, drop root spans through clearSpan.
 * Created, paused and view-destroyed open a root span before their child, while the other
 * callbacks add only a child. Both helpers read screenName at call time, so a clear matches an
 * open only while it holds the same value.
 */
package app.fragment

import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.crashreport.SpanManager
import io.ralvotro.sdk.core.IMQA
import io.opentelemetry.api.trace.Tracer
import config.OpenTelemetryConfig

/**
 * Registered as a FragmentManager's lifecycle callbacks; the tracer given here is passed to
 * SpanManager for each root and child span this class starts.
 */
class FragmentLifecycleTracer(val tracer: Tracer) : FragmentManager.FragmentLifecycleCallbacks() {
    val tag = "FragmentLifecycle"

    companion object {
        /**
         * Removes the root span named "<screenName> (<event>)", the form recordSpan builds, so
         * event must be the exact callback name passed there.
         */
        fun clearSpan(event: String) {
            SpanManager.clearRootSpan("${OpenTelemetryConfig.screenName} ($event)")
        }

        // Applies the action to the view and, recursively, to all of its descendants.
        fun forEachView(view: View, action: ChildWebViewConfigurer) {
            action(view)
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    forEachView(view.getChildAt(i), action)
                }
            }
        }
    }

    /**
     * trackFragment runs before recordSpan, so the names built there read screenName after that
     * call; creation opens a new root span.
     */
    override fun onFragmentCreated(fm: FragmentManager, fragment: Fragment, savedInstanceState: Bundle?) {
        Log.d(tag, "onFragmentCreated:${fragment.javaClass.simpleName}")
        if(IMQA.getOption().isFragmentLifecycleEnabled){
            OpenTelemetryConfig.trackFragment(fragment)
            recordSpan(true,"onFragmentCreated")
        }
    }

    override fun onFragmentViewCreated(fm: FragmentManager, fragment: Fragment, v: View, savedInstanceState: Bundle?) {
        Log.d(tag, "onFragmentViewCreated:${fragment.javaClass.simpleName}")
        if(IMQA.getOption().isFragmentLifecycleEnabled){
            recordSpan(false,"onFragmentViewCreated")
            // Runs a ChildWebViewConfigurer built with this instance on the fragment's root view
            // and each view below it, after the span is recorded.
            forEachView(v, ChildWebViewConfigurer(this))
        }

    }

    override fun onFragmentStarted(fm: FragmentManager, fragment: Fragment) {
        Log.d(tag, "onFragmentStarted:${fragment.javaClass.simpleName}")
        if(IMQA.getOption().isFragmentLifecycleEnabled){
            OpenTelemetryConfig.trackFragment(fragment)
            recordSpan(false,"onFragmentStarted")
        }

    }

    override fun onFragmentResumed(fm: FragmentManager, fragment: Fragment) {
        Log.d(tag, "onFragmentResumed:${fragment.javaClass.simpleName}")
        if(IMQA.getOption().isFragmentLifecycleEnabled){
            recordSpan(false,"onFragmentResumed")
            // After the resume child span, the root spans for all six recorded events of the
            // current screen are cleared, including any just used.
            clearSpan("onFragmentCreated")
            clearSpan("onFragmentViewCreated")
            clearSpan("onFragmentStarted")
            clearSpan("onFragmentResumed")
            clearSpan("onFragmentPaused")
            clearSpan("onFragmentStopped")
        }

    }

    override fun onFragmentPaused(fm: FragmentManager, fragment: Fragment) {
        Log.d(tag, "onFragmentPaused:${fragment.javaClass.simpleName}")
        if(IMQA.getOption().isFragmentLifecycleEnabled){
            // Pausing opens a fresh root span, left until a later stop or resume clears it.
            recordSpan(true,"onFragmentPaused")
        }
    }

    override fun onFragmentStopped(fm: FragmentManager, fragment: Fragment) {
        Log.d(tag, "onFragmentStopped:${fragment.javaClass.simpleName}")
        if(IMQA.getOption().isFragmentLifecycleEnabled){
            recordSpan(false,"onFragmentStopped")
            // Only the pause and stop roots are cleared here; create through resume roots wait for
            // the next resume.
            clearSpan("onFragmentPaused")
            clearSpan("onFragmentStopped")
        }
    }

    override fun onFragmentViewDestroyed(fm: FragmentManager, fragment: Fragment) {
        Log.d(tag, "onFragmentViewDestroyed:${fragment.javaClass.simpleName}")
        if(IMQA.getOption().isFragmentLifecycleEnabled){
            OpenTelemetryConfig.trackFragment(fragment)
            // Opens a root span for view destruction, records its child, then clears that root
            // straight away.
            recordSpan(true,"onFragmentViewDestroyed")
            clearSpan("onFragmentViewDestroyed")
        }

    }

    /**
     * Builds one name, "<screenName> (<methodName>)", used as both root key and child span name;
     * with isRootSpan it first starts a root under it, then starts a child under the root of that
     * name and ends it at once, so each call records one short child span.
     */
    fun recordSpan(isRootSpan:Boolean,methodName: String) {
        val operationType = "render"
        val fragmentRootName = "${OpenTelemetryConfig.screenName} ($methodName)"
        val fragmentChildName = "${OpenTelemetryConfig.screenName} ($methodName)"
        if (isRootSpan) {
            SpanManager.startRootSpan(tracer, fragmentRootName, operationType, fragmentRootName, emptyMap())
        }
        val childSpan = SpanManager.startChildSpan(tracer, fragmentRootName, operationType, fragmentChildName, emptyMap())
        SpanManager.endChildSpan(fragmentRootName, childSpan)
    }
}
