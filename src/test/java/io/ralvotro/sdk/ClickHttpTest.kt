package io.ralvotro.sdk

import io.opentelemetry.proto.trace.v1.Status.StatusCode
import io.ralvotro.sdk.Harness.attrs
import io.ralvotro.sdk.core.IMQA
import io.ralvotro.sdk.network.interceptor.HttpInterceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.Collector

@RunWith(RobolectricTestRunner::class)
class ClickHttpTest {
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
    fun networkClickBecomesTheParentOfTheNextRequest() {
        Harness.start()
        val fragment = Robolectric.buildActivity(ShopActivity::class.java).setup().get().showCart()
        IMQA.sendClickEvent(fragment.button, true)
        assertEquals(200, get("/v1/traces"))
        val click = Harness.span("Pay (button2) [Click]")
        assertEquals("CartFragment", attrs(click)["screen.name"])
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

        assertEquals(404, get("/missing"))
        val missing = Harness.span("(GET):${Harness.collector.url}/missing")
        assertEquals(StatusCode.STATUS_CODE_ERROR, missing.status.code)
        val log = Harness.log("XHR Response Code is 404")
        assertEquals("ERROR", log.severityText)
        assertEquals(Collector.hex(missing.spanId), Harness.attrs(log)["span.id"])
    }

    @Test
    fun requestPassesUntouchedWhenTelemetryOrHttpIsOff() {
        Harness.start()
        for (off in listOf<(Boolean) -> Unit>({ Harness.option.sendTelemetry = it }, { Harness.option.isHttpInstEnabled = it })) {
            off(false)
            try {
                assertEquals(200, get("/v1/traces?off"))
            } finally {
                off(true)
            }
        }
        Harness.flush()
        assertTrue(Harness.collector.spans.none { it.name.contains("?off") })
    }
}
