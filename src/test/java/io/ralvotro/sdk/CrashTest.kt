/*
 * Covers crash and ANR reports, which the SDK saves during one run and sends at the next start. A
 * crash is written to crash.log in filesDir. Once Harness.start runs again, it becomes a crash
 * span and log, and the file is deleted. Empty, cut-short and missing files take other paths.
 */
package io.ralvotro.sdk

import io.opentelemetry.proto.trace.v1.Status.StatusCode
import io.ralvotro.sdk.Harness.attrs
import io.ralvotro.sdk.core.IMQA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CrashTest {
    @Test
    fun uncaughtExceptionIsWrittenThenReportedOnNextStart() {
        var previous: Throwable? = null
        // The SDK's handler must still pass the exception on to this earlier default, which is how
        // previous gets set.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> previous = e }
        val app = Harness.start()
        val crashLog = File(app.filesDir, "crash.log")
        // The message holds a newline, checking that it comes back from the file unchanged.
        Thread { throw IllegalStateException("boom\non checkout") }.apply { start(); join() }
        assertEquals("boom\non checkout", previous?.message)
        assertTrue(crashLog.exists())

        Harness.start(app)
        val span = Harness.span("java.lang.IllegalStateException")
        assertEquals("crash", attrs(span)["span.type"])
        assertEquals(StatusCode.STATUS_CODE_ERROR, span.status.code)
        assertEquals(IMQA.getSessionId(), attrs(span)["session.id"])
        assertEquals("boom\non checkout", attrs(span)["exception.message"])
        assertEquals("java.lang.IllegalStateException", attrs(Harness.log("boom\non checkout"))["exception.type"])
        assertFalse(crashLog.exists())
    }

    @Test
    fun blockedMainThreadEndsAsAnrOnNextStart() {
        val reported = CountDownLatch(1)
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> reported.countDown() }
        // ANR watching is off in Harness.option by default; it is turned on only for this start
        // and off again in the finally.
        Harness.option.isANREnabled = true
        val app = try {
            Harness.start()
        } finally {
            Harness.option.isANREnabled = false
        }
        // The test thread is the main thread and does not loop while it waits: the watchdog's tick never runs.
        assertTrue(reported.await(20, TimeUnit.SECONDS))

        Harness.start(app)
        // After the restart the saved ANR arrives as a span of type anr whose message names
        // ANRError.
        val span = Harness.await("anr span") { Harness.collector.spans.lastOrNull { attrs(it)["span.type"] == "anr" } }
        assertTrue(attrs(span)["exception.message"]!!.contains("ANRError"))
    }

    @Test
    fun crashLogCutShortIsDroppedWithoutAReport() {
        val app = RuntimeEnvironment.getApplication()
        val crashLog = File(app.filesDir, "crash.log")
        // Both records are malformed: each is deleted at start, and no crash span is sent for
        // either.
        for (record in listOf("trace\nspan\n1\n", "trace\nspan\nx\n\nsession\nHome\nactivity\n17\n{}\n\"m\"\nstack")) {
            crashLog.writeText(record)
            Harness.start(app)
            assertFalse(crashLog.exists())
        }
        Harness.flush()
        assertTrue(Harness.collector.spans.none { attrs(it)["span.type"] == "crash" })
    }

    @Test
    fun emptyCrashLogStaysAndMissingOneIsOnlyLogged() {
        val app = RuntimeEnvironment.getApplication()
        // An empty file is only logged as File Empty and is left in place, unlike a malformed one.
        val crashLog = File(app.filesDir, "crash.log").apply { writeText("") }
        Harness.start(app)
        assertNotNull(Harness.log("File Empty"))
        assertTrue(crashLog.exists())

        crashLog.delete()
        Harness.start(app)
        assertEquals("DEBUG", Harness.log("File Not Exist").severityText)
        assertTrue(Harness.collector.spans.none { attrs(it)["span.type"] == "crash" })
    }
}
