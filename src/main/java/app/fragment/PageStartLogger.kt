/*
 * WebView client that logs the URL of each page start and injects the session script; it is used
 * for WebViews found directly in an activity's window.
 */
package app.fragment

import android.graphics.Bitmap
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import app.script.ScriptInjector

class PageStartLogger : WebViewClient() {
    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        Log.d("ActivityLifecycle", "onPageStarted: $url")
        ScriptInjector.injectSessionScript(view)
    }
}
