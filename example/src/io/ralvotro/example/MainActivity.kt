/*
 * Builds the example's only screen and wires it to the SDK. A click on the Load button is reported
 * as a network click and then fires one GET at the collector's base URL. That GET goes through an
 * OkHttp client carrying HttpInterceptor, so the request is traced under the click. A WebView and
 * a CartFragment in a container fill the rest of the layout.
 */
package io.ralvotro.example

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentContainerView
import io.ralvotro.sdk.core.IMQA
import io.ralvotro.sdk.network.interceptor.HttpInterceptor
import okhttp3.OkHttpClient
import okhttp3.Request

/** One screen: a Button whose click is traced and makes one request, a WebView and one Fragment. */
class MainActivity : FragmentActivity() {
    private val client = OkHttpClient.Builder().addInterceptor(HttpInterceptor()).build()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val button = Button(this).apply {
            id = android.R.id.button1
            text = "Load"
            setOnClickListener {
                IMQA.sendClickEvent(it, true)
                val request = Request.Builder().url(IMQA.getOption().collectorURL + "/").build()
                // The call runs on its own thread because Android rejects network I/O on the main
                // thread, and the response is closed at once since only its trace matters.
                Thread { client.newCall(request).execute().close() }.start()
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(button)
            addView(WebView(this@MainActivity))
            addView(FragmentContainerView(this@MainActivity).apply { id = android.R.id.list })
        })
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.list, CartFragment()).commit()
        }
    }
}

class CartFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(requireContext()).apply { text = "Cart" }
}
