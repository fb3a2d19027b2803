/*
 * WebView client that, each time a page starts loading, logs the URL under the fragment tracer's
 * tag and injects the session script into that page.
 */
package app.fragment

import android.graphics.Bitmap
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import app.script.ScriptInjector

class FragmentWebViewClient(val tracer: FragmentLifecycleTracer) : WebViewClient() {
    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        Log.d(tracer.tag, "onPageStarted: $url")
        ScriptInjector.injectSessionScript(view)
    }
}
