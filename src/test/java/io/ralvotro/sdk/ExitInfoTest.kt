/*
 * Feeds a fake ApplicationExitInfo to Robolectric's ActivityManager and checks the exit span the
 * SDK sends at the next start. That span carries the previous session and last screen, read back
 * from files in filesDir.
 */
package io.ralvotro.sdk

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import io.opentelemetry.proto.trace.v1.Status.StatusCode
import io.ralvotro.sdk.Harness.attrs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExitInfoTest {
    /**
     * Writes the files a prior run would have left and adds an exit record for this package with
     * pid 42. It then starts the SDK and waits for the span whose reason.code is the reason
     * integer as text.
     */
    private fun startAfterExit(reason: Int) = RuntimeEnvironment.getApplication().let { app ->
        File(app.filesDir, "session_id.txt").writeText("previous-session")
        File(app.filesDir, "last_screen_name.txt").writeText("CartFragment")
        File(app.filesDir, "last_screen_type.txt").writeText("fragment")
        shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setProcessName(app.packageName).setPid(42)
                .setReason(reason).setTimestamp(1_700_000_000_000L).build()
        )
        Harness.start(app)
        Harness.await("exit span") { Harness.collector.spans.lastOrNull { attrs(it)["reason.code"] == "$reason" } }
    }

    @Test
    fun crashExitIsReportedWithThePreviousSession() {
        val span = startAfterExit(ApplicationExitInfo.REASON_CRASH)
        assertEquals("[Exit Info] 처리되지 않은 예외 발생으로 애플리케이션 종료", span.name)
        assertEquals(StatusCode.STATUS_CODE_ERROR, span.status.code)
        val attrs = attrs(span)
        assertEquals("exit_info", attrs["span.type"])
        assertEquals("previous-session", attrs["prev.session.id"])
        assertEquals("CartFragment", attrs["last.screen.name"])
        assertEquals("fragment", attrs["last.screen.type"])
        assertEquals("42", attrs["process.id"])
        // The record's time in milliseconds becomes the start time in nanoseconds:
        // 1_700_000_000_000 ms times 1_000_000 gives 1.7e18 ns.
        assertEquals(1_700_000_000_000L * 1_000_000, span.startTimeUnixNano)
        // device-1 is the ANDROID_ID that Harness.start puts in place.
        assertTrue(attrs["app.metadata"]!!.contains("\"deviceId\":\"device-1\""))
        assertEquals("INFO", Harness.log(span.name).severityText)
    }

    @Test
    fun userRequestedExitIsOk() {
        val span = startAfterExit(ApplicationExitInfo.REASON_USER_REQUESTED)
        // A user-requested exit is not an error, so its status is OK.
        assertEquals(StatusCode.STATUS_CODE_OK, span.status.code)
        assertTrue(span.name.contains("사용자 요청"))
    }
}
