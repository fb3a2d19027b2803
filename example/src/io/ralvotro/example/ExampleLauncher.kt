package io.ralvotro.example

import android.os.Looper
import android.provider.Settings
import android.widget.Button
import config.OpenTelemetryConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import java.util.concurrent.TimeUnit

/**
 * Runs the example under Robolectric (the Android host here): not a test, and not in the default
 * test run. mvn -B -Pexample test -Dcollector.url=http://127.0.0.1:4318
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ExampleLauncher {
    @Test
    fun run() {
        // A device always has an ANDROID_ID; Robolectric has none until it is set.
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "example-device")
        // setup() runs create, start and resume, so the button is attached and can take a click.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<Button>(android.R.id.button1)!!.performClick()
        // Gives the request thread that the click started time to finish, while the main looper
        // keeps turning.
        loop(3000)
        controller.pause().stop().destroy()
        // Lets the pause, stop and destroy callbacks finish before the flush.
        loop(500)
        val sdk = OpenTelemetryConfig.sdk!!
        // forceFlush sends what is still batched, and each join waits at most 10 seconds.
        sdk.sdkTracerProvider.forceFlush().join(10, TimeUnit.SECONDS)
        sdk.sdkLoggerProvider.forceFlush().join(10, TimeUnit.SECONDS)
    }

    /** Keeps the main looper running, as a device would, so that the ANR watchdog sees no block. */
    private fun loop(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
