/*
 * Checks, against the stub collector, what the SDK emits for clicks and OkHttp requests. Each test
 * restarts the SDK through Harness, drives a click or a request, then waits for the exported span
 * or log by name. A click span is named text (id name) [Click] and a request span (METHOD):url. A
 * request made after a network click wraps the url in parentheses and becomes the click's child.
 */
package io.ralvotro.sdk

import android.app.Activity
import android.widget.Button
import io.opentelemetry.api.trace.Span
import io.opentelemetry.proto.trace.v1.Status.StatusCode
import io.ralvotro.sdk.Harness.attrs
import io.ralvotro.sdk.core.IMQA
import io.ralvotro.sdk.network.interceptor.HttpInterceptor
import java.io.IOException
import java.net.ServerSocket
import java.util.Collections
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.Collector

@RunWith(RobolectricTestRunner::class)
class ClickHttpTest {
    /**
     * Every request here goes through HttpInterceptor, so it yields an xhr span unless telemetry
     * or HTTP tracing is off.
     */
    private val client = OkHttpClient.Builder().addInterceptor(HttpInterceptor()).build()

    private fun get(path: String) =
        client.newCall(Request.Builder().url(Harness.collector.url + path).build()).execute().use { it.code }

    @Test
    fun clickSpanNamesTheButtonAndItsScreen() {
        Harness.start()
        val activity = Robolectric.buildActivity(ShopActivity::class.java).setup().get()
        IMQA.sendClickEvent(activity.button, false)
        val span = Harness.span("Buy (button1) [Click]")
        assertEquals("event", attrs(span)["span.type"])
        assertEquals("click", attrs(span)["event.type"])
        assertEquals("ShopActivity", attrs(span)["screen.name"])
    }

    @Test
    fun clickOnAPlainActivityViewWithoutAnIdIsTraced() {
        Harness.start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val button = Button(activity).apply { text = "Plain" }
        activity.setContentView(button)
        IMQA.sendClickEvent(button)
        // A view with no id leaves the parentheses empty, and a plain Activity still gives its
        // simple class name as screen.name.
        assertEquals("Activity", attrs(Harness.span("Plain () [Click]"))["screen.name"])
    }

    @Test
    fun networkClickBecomesTheParentOfTheNextRequest() {
        Harness.start()
        val fragment = Robolectric.buildActivity(ShopActivity::class.java).setup().get().showCart()
        // The true flag marks a network click: the next request becomes its child, after which
        // clickRootSpanName is empty again.
        IMQA.sendClickEvent(fragment.button, true)
        assertEquals(200, get("/v1/traces"))
        val click = Harness.span("Pay (button2) [Click]")
        assertEquals("CartFragment", attrs(click)["screen.name"])
        // Under a click the url sits in parentheses, so this name differs from the one a plain
        // request gets in the next test.
        val request = Harness.span("(GET):(${Harness.collector.url}/v1/traces)")
        assertEquals(click.spanId, request.parentSpanId)
        assertEquals("200", attrs(request)["http.status.code"])
        assertEquals("", IMQA.clickRootSpanName)
    }

    @Test
    fun requestIsTracedAndNon2xxIsAnError() {
        Harness.start()
        assertEquals(200, get("/v1/traces"))
        val ok = Harness.span("(GET):${Harness.collector.url}/v1/traces")
        val attrs = attrs(ok)
        assertEquals("xhr", attrs["span.type"])
        assertEquals("GET", attrs["http.method"])
        assertEquals("127.0.0.1", attrs["http.host"])
        assertEquals("200", attrs["http.status.code"])
        assertNotEquals(StatusCode.STATUS_CODE_ERROR, ok.status.code)

        // A 404 still returns normally, but its span is marked as an error and an ERROR log with
        // the text below points at it through span.id in hex.
        assertEquals(404, get("/missing"))
        val missing = Harness.span("(GET):${Harness.collector.url}/missing")
        assertEquals(StatusCode.STATUS_CODE_ERROR, missing.status.code)
        val log = Harness.log("XHR Response Code is 404")
        assertEquals("ERROR", log.severityText)
        assertEquals(Collector.hex(missing.spanId), Harness.attrs(log)["span.id"])
    }

    @Test
    fun eachRequestEndsItsSpanAndClosesItsScopeEvenWhenItFails() {
        Harness.start()
        val barrier = CyclicBarrier(2)
        // One interceptor for both threads; the barrier holds each call until both are under way.
        val shared = OkHttpClient.Builder().addInterceptor(HttpInterceptor())
            .addInterceptor { barrier.await(10, TimeUnit.SECONDS); it.proceed(it.request()) }.build()
        // Each thread records whether any span stayed current after its call; a scope left open
        // would show true.
        val leaked = Collections.synchronizedList(mutableListOf<Boolean>())
        val calls = (1..2).map { n ->
            Thread {
                shared.newCall(Request.Builder().url(Harness.collector.url + "/v1/traces?$n").build()).execute().close()
                leaked += Span.current().spanContext.isValid
            }
        }
        calls.forEach { it.start() }
        calls.forEach { it.join() }
        assertEquals(listOf(false, false), leaked)

        // Binding port 0 gets a free port, and closing the socket at once leaves nothing listening
        // there, so the call fails with a connection error.
        val closed = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
        assertThrows(IOException::class.java) { client.newCall(Request.Builder().url(closed).build()).execute() }
        assertFalse(Span.current().spanContext.isValid)
        assertEquals(StatusCode.STATUS_CODE_ERROR, Harness.span("(GET):$closed").status.code)

        val activity = Robolectric.buildActivity(ShopActivity::class.java).setup().get()
        // A failing request after a network click must still end with an error span and release
        // the pending click.
        IMQA.sendClickEvent(activity.button, true)
        assertThrows(IOException::class.java) { client.newCall(Request.Builder().url(closed).build()).execute() }
        assertEquals(StatusCode.STATUS_CODE_ERROR, Harness.span("(GET):($closed)").status.code)
        Harness.span("Buy (button1) [Click]")
        assertEquals("", IMQA.clickRootSpanName)
    }

    @Test
    fun requestPassesUntouchedWhenTelemetryOrHttpIsOff() {
        Harness.start()
        // Each lambda turns one switch off; the finally turns it back on, since Harness.option is
        // shared by every later test.
        for (off in listOf<(Boolean) -> Unit>({ Harness.option.sendTelemetry = it }, { Harness.option.isHttpInstEnabled = it })) {
            off(false)
            try {
                assertEquals(200, get("/v1/traces?off"))
            } finally {
                off(true)
            }
        }
        Harness.flush()
        // The ?off query marks both requests, and no exported span may carry it.
        assertTrue(Harness.collector.spans.none { it.name.contains("?off") })
    }
}
