/*
 * Turns on JavaScript in a WebView and sets a client that logs under the given fragment tracer's
 * tag; other views are ignored.
 */
package app.fragment

import android.view.View
import android.webkit.WebView

class ChildWebViewConfigurer(val fragmentTracker: FragmentLifecycleTracer) : (View) -> Unit {
    override fun invoke(childView: View) {
        if (childView is WebView) {
            childView.run {
                settings.javaScriptEnabled = true
                webViewClient = FragmentWebViewClient(fragmentTracker)
            }
        }
    }
}
