/*
 * Turns on JavaScript in any WebView it is applied to and installs a PageStartLogger.
 */
package app.fragment

import android.view.View
import android.webkit.WebView

object WebViewConfigurer: (View) -> Unit {
    override fun invoke(view: View) {
        if (view is WebView) {
            view.settings.javaScriptEnabled = true
            view.webViewClient = PageStartLogger()
        }
    }
}
