/*
 * Robolectric tests that start the SDK through Harness and read back what the stub Collector
 * received. They cover log records and their attributes, span attributes from device metadata and
 * IMQA.custom, network state kept current by ConnectivityManager callbacks, and manual child
 * spans. Harness.option is shared, so each test that turns a flag off restores it in a finally
 * block.
 */
package io.ralvotro.sdk

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import app.crashreport.SpanManager
import app.log.LogEmitter
import attributes.SpanAttributeKeys
import config.OpenTelemetryConfig
import io.ralvotro.sdk.Harness.attrs
import io.ralvotro.sdk.core.IMQA
import netinfo.AppMetadata
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.Collector

@RunWith(RobolectricTestRunner::class)
class TelemetryTest {
    /**
     * Uses name as both the root-span key and the span name and marks the span manual. It clears
     * the root under that key, then fetches the received span by the same name.
     */
    private fun manualSpan(name: String) = OpenTelemetryConfig.tracer.value.let { tracer ->
        SpanManager.startRootSpan(tracer, name, "custom", name, mapOf(SpanAttributeKeys.EVENT_TYPE to "manual"))
        SpanManager.clearRootSpan(name)
        Harness.span(name)
    }

    @Test
    fun logRecordsAreSentOnlyWhileTheirOptionIsOn() {
        Harness.start()
        LogEmitter.emitDebugLog("debug-1", null)
        LogEmitter.emitInfoLog("info-1", null)
        LogEmitter.emitErrorLog("Checkout", "error-1", IllegalArgumentException("bad card"), null)
        assertEquals("DEBUG", Harness.log("debug-1").severityText)
        assertEquals(IMQA.getSessionId(), attrs(Harness.log("info-1"))["session.id"])
        val error = attrs(Harness.log("error-1"))
        assertEquals("java.lang.IllegalArgumentException", error["exception.type"])
        assertEquals("Checkout", error["log.tag"])
        LogEmitter.emitInfoLog("info-2", null)
        val info = attrs(Harness.log("info-2"))
        // Without an explicit tag the log is tagged IMQA and carries no exception.type.
        assertEquals("IMQA", info["log.tag"])
        assertNull(info["exception.type"])

        // Setters for the three log switches, kept in one list so they are turned off and restored
        // together.
        val switches = listOf<(Boolean) -> Unit>(
            { Harness.option.isDebugLogEnabled = it }, { Harness.option.isInfoLogEnabled = it }, { Harness.option.isErrorLogEnabled = it })
        switches.forEach { it(false) }
        try {
            LogEmitter.emitDebugLog("off", null)
            LogEmitter.emitInfoLog("off", null)
            LogEmitter.emitErrorLog("Checkout", "off", null, null)
        } finally {
            switches.forEach { it(true) }
        }
        // Flushed before a negative check, since waiting for a record by name cannot show that one
        // never arrives.
        Harness.flush()
        assertTrue(Harness.collector.logs.none { Collector.text(it.body) == "off" })
    }

    @Test
    fun spansAndLogsCarryDeviceRuntimeAndCustomData() {
        // IMQA.custom outlives this test, so the values are cleared in the outer finally.
        IMQA.custom.userId = "user-7"
        IMQA.custom.areaCode = "KR-11"
        try {
            Harness.start()
            // The lambda yields null until memory, CPU and battery info are all present, so this
            // waits for all three.
            Harness.await("metadata") { AppMetadata.memoryInfo?.takeIf { AppMetadata.cpuInfo != null && AppMetadata.batteryInfo != null } }
            val attrs = attrs(manualSpan("probe"))
            assertEquals("user-7", attrs["user.id"])
            assertEquals("KR-11", attrs["area.code"])
            // An empty string is what a disabled source yields, as the memory-off span below
            // shows, so these checks confirm the values were filled.
            assertNotEquals("", attrs["memory.total"])
            assertNotEquals("", attrs["battery.level"])
            assertNotEquals("", attrs["cpu.user"])
            val resource = Collector.attributes(Harness.collector.resources.last().attributesList)
            assertEquals("device-1", resource["device.id"])
            assertEquals("android", resource["os.name"])
            LogEmitter.emitInfoLog("with-user", null)
            assertEquals("KR-11", attrs(Harness.log("with-user"))["area.code"])

            Harness.option.isMemoryStatusEnabled = false
            try {
                assertEquals("", attrs(manualSpan("memory-off"))["memory.total"])
            } finally {
                Harness.option.isMemoryStatusEnabled = true
            }
        } finally {
            IMQA.custom.userId = ""
            IMQA.custom.areaCode = ""
        }
    }

    @Test
    fun connectivityCallbacksKeepNetworkInfoCurrent() {
        // The 5-second refresh would race the callbacks below.
        Harness.option.isNetworkStatusEnabled = false
        try {
            val app = Harness.start()
            val cm = app.getSystemService(ConnectivityManager::class.java)!!
            val network = cm.activeNetwork!!
            // Cleared first so the assertion below proves onAvailable rebuilt the info.
            AppMetadata.networkInfo = null
            shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
            assertTrue(AppMetadata.networkInfo!!.availableNetwork)

            // Wi-Fi goes while the mobile network stays.
            val wifi = ShadowNetwork.newInstance(42)
            shadowOf(cm).addNetwork(wifi, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
            // The network that stays is reported as cellular, which is what onLost(wifi) should
            // see as mobile data.
            shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().apply {
                shadowOf(this).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            })
            shadowOf(cm).networkCallbacks.forEach { it.onLost(wifi) }
            assertTrue(AppMetadata.networkInfo!!.hasMobileData)

            // With no active network left, losing the last one should mark the network as
            // unavailable.
            shadowOf(cm).setActiveNetworkInfo(null)
            shadowOf(cm).networkCallbacks.forEach { it.onLost(network) }
            assertFalse(AppMetadata.networkInfo!!.availableNetwork)
        } finally {
            Harness.option.isNetworkStatusEnabled = true
        }
    }

    @Test
    fun manualChildSpanNeedsALiveRootAndTelemetry() {
        Harness.start()
        val tracer = OpenTelemetryConfig.tracer.value
        SpanManager.startRootSpan(tracer, "checkout", "custom", "Checkout", emptyMap())
        val child = SpanManager.startChildSpan(tracer, "checkout", "custom", "Pay", mapOf(SpanAttributeKeys.EVENT_TYPE to "manual"))
        SpanManager.endChildSpan("checkout", child)
        SpanManager.clearRootSpan("checkout")
        val pay = Harness.span("Pay")
        // The child's parent is the root span started under the key checkout.
        assertEquals(Harness.span("Checkout").spanId, pay.parentSpanId)
        assertEquals("manual", attrs(pay)["event.type"])

        // Once the root is cleared, a child under the same key cannot start and null comes back.
        assertNull(SpanManager.startChildSpan(tracer, "checkout", "custom", "Late", emptyMap()))
        // With telemetry off, even a root span is refused; the flag is restored so later tests
        // still send.
        Harness.option.sendTelemetry = false
        try {
            assertNull(SpanManager.startRootSpan(tracer, "quiet", "custom", "Quiet", emptyMap()))
        } finally {
            Harness.option.sendTelemetry = true
        }
    }
}
