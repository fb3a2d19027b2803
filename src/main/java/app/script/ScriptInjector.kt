/*
 * Builds a short JavaScript snippet that sets the session id on the page's window object and, when
 * events should not be sent, also sets a deactivation flag. It then runs the snippet in the given
 * WebView.
 */
package app.script

import android.os.Build
import android.util.Log
import android.webkit.WebView
import io.ralvotro.sdk.core.IMQA

object ScriptInjector {
    private fun logInjectedData(scriptToInject: String, value: String?) {
        Log.d("JavaScriptInjector", "Data injected into WebView scriptToInject : $scriptToInject")
    }

    fun injectSessionScript(webView: WebView) {
        val sessionScript = "window.__imqa_session_id = '${IMQA.getSessionId()}';"
        val deactivatedScript = if (!IMQA.getOption().shouldSendEvent()) {
            "window.__imqa_deactivated = true;"
        } else {
            ""
        }
        // With sending enabled, the second part is empty, which leaves only a trailing space that
        // JavaScript ignores.
        val scriptToInject = "$sessionScript $deactivatedScript"
        // Inject the script using evaluateJavascript for API level 19 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // evaluateJavascript runs the snippet in the current page, and its callback only logs
            // the script; older versions load it as a javascript: URL instead.
            webView.evaluateJavascript(scriptToInject) { result ->
                logInjectedData(scriptToInject, result)
            }
        } else {
            // Fallback to loadUrl method for older API versions
            webView.loadUrl("javascript:$scriptToInject")
            Log.d("JavaScriptInjector", "Data injected into WebView using loadUrl for API < 19")
        }
    }
}
