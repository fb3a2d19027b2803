/*
 * Robolectric tests of SDK startup: a started session must send a "New Session Started" span,
 * report the package name as service.name and write the session id to session_id.txt in filesDir.
 * initialize must write nothing when options are not set up, when sampling skips the session, or
 * when it was already called.
 */
package io.ralvotro.sdk

import io.ralvotro.sdk.Harness.attrs
import io.ralvotro.sdk.core.IMQA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun initializeSendsSessionSpanAndWritesSessionId() {
        val app = Harness.start()
        val span = Harness.span("New Session Started")
        assertEquals("session", attrs(span)["span.type"])
        assertEquals(IMQA.getSessionId(), attrs(span)["session.id"])
        assertEquals(app.packageName, Harness.collector.resources.last().attributesList.first { it.key == "service.name" }.value.stringValue)
        assertEquals(IMQA.getSessionId(), File(app.filesDir, "session_id.txt").readText())
    }

    @Test
    fun initializeWithoutSetupSkippedBySamplingOrRepeatedDoesNothing() {
        val app = RuntimeEnvironment.getApplication()
        val sessionFile = File(app.filesDir, "session_id.txt")
        IMQA.setup(Harness.option)
        // Clears the private optionsSetUp flag by reflection so initialize takes its not-set-up
        // branch, then sets it back before the assertions.
        val optionsSetUp = IMQA::class.java.getDeclaredField("optionsSetUp").apply { isAccessible = true }
        optionsSetUp.setBoolean(IMQA, false)
        IMQA.resetInitialized()
        IMQA.initialize(app, app)
        optionsSetUp.setBoolean(IMQA, true)
        assertTrue(ShadowLog.getLogsForTag("IMQA").any { it.msg == "Option Not Setup" })
        assertFalse(sessionFile.exists())

        // A rate of 0.0 must leave no session file; the finally restores 1.0 so later tests are
        // not sampled out.
        Harness.option.sampleRate = 0.0
        try {
            Harness.start(app)
        } finally {
            Harness.option.sampleRate = 1.0
        }
        assertFalse(sessionFile.exists())

        Harness.start(app)
        // Removed so the check below shows the repeated initialize did not write it again.
        sessionFile.delete()
        IMQA.initialize(app, app)
        assertTrue(ShadowLog.getLogsForTag("IMQA").any { it.msg == "IMQA is already initialized." })
        assertFalse(sessionFile.exists())
    }
}
