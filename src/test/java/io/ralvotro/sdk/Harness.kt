/*
 * Shares one stub collector and one option across a sandbox and restarts the SDK for each test.
 * start flushes anything still buffered from the last run, clears what the collector holds and
 * sets the device ANDROID_ID. It then resets IMQA so that initialize runs again. The span, log and
 * await helpers flush and poll the collector until the newest match arrives.
 */
package io.ralvotro.sdk

import android.app.Application
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentContainerView
import config.OpenTelemetryConfig
import io.opentelemetry.proto.logs.v1.LogRecord
import io.opentelemetry.proto.trace.v1.Span
import io.ralvotro.sdk.core.IMQA
import io.ralvotro.sdk.core.IMQAOption
import org.robolectric.RuntimeEnvironment
import stubs.Collector
import java.util.concurrent.TimeUnit

/**
 * One collector and one option per Robolectric sandbox: IMQA, GlobalOpenTelemetry and the exporters
 * outlive a test, so every test starts the SDK again on its own Application and reads what arrives.
 */
object Harness {
    val collector = Collector(0)
    /**
     * ANR watching is off because a test's main thread does not loop, so the watchdog would report
     * a block; CrashTest turns it on for one start.
     */
    val option = IMQAOption(collectorURL = collector.url, isANREnabled = false)

    fun start(app: Application = RuntimeEnvironment.getApplication()): Application {
        IMQA.setup(option)
        // Before the first start there is no SDK to flush; after that, flushing before the clear
        // keeps late exports from the previous test out of this one.
        if (OpenTelemetryConfig.sdk != null) flush()
        listOf(collector.spans, collector.logs).forEach { it.clear() }
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        IMQA.resetInitialized()
        IMQA.initialize(app, app)
        return app
    }

    fun flush() {
        val sdk = OpenTelemetryConfig.sdk!!
        sdk.sdkTracerProvider.forceFlush().join(10, TimeUnit.SECONDS)
        sdk.sdkLoggerProvider.forceFlush().join(10, TimeUnit.SECONDS)
    }

    fun attrs(span: Span) = Collector.attributes(span.attributesList)

    fun attrs(log: LogRecord) = Collector.attributes(log.attributesList)

    fun span(name: String): Span = await("span $name") { collector.spans.lastOrNull { it.name == name } }

    fun log(body: String): LogRecord =
        await("log $body") { collector.logs.lastOrNull { Collector.text(it.body) == body } }

    /**
     * Makes up to 50 rounds of flush, look and a 100 ms sleep, so a missing item fails after about
     * five seconds plus flush time.
     */
    fun <T> await(what: String, find: () -> T?): T {
        repeat(50) {
            flush()
            find()?.let { return it }
            Thread.sleep(100)
        }
        throw AssertionError("not received: $what")
    }
}

/** A screen as an app builds one: a Button, a WebView and a container for CartFragment. */
class ShopActivity : FragmentActivity() {
    lateinit var button: Button
    lateinit var webView: WebView
    /**
     * Counting clicks lets LifecycleTest see that this original listener still runs after the SDK
     * rebinds the button.
     */
    val listener = View.OnClickListener { clicks++ }
    var clicks = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        button = Button(this).apply { id = android.R.id.button1; text = "Buy"; setOnClickListener(listener) }
        webView = WebView(this)
        setContentView(LinearLayout(this).apply {
            addView(button)
            addView(webView)
            addView(FragmentContainerView(this@ShopActivity).apply { id = android.R.id.list })
        })
    }

    /**
     * commitNow attaches the fragment and builds its view before returning, so button and webView
     * are already set.
     */
    fun showCart(): CartFragment = CartFragment().also {
        supportFragmentManager.beginTransaction().add(android.R.id.list, it).commitNow()
    }
}

class CartFragment : Fragment() {
    lateinit var button: Button
    lateinit var webView: WebView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        button = Button(requireContext()).apply { id = android.R.id.button2; text = "Pay" }
        webView = WebView(requireContext())
        return LinearLayout(requireContext()).apply { addView(button); addView(webView) }
    }
}
