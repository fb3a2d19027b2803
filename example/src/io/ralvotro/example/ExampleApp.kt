package io.ralvotro.example

import android.app.Application
import io.ralvotro.sdk.core.IMQA
import io.ralvotro.sdk.core.IMQAOption

/** The host's part: build the option and start the SDK once, when the app starts. */
class ExampleApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // The collector.url system property, as the launcher passes it on the command line,
        // overrides the local default.
        val option = IMQAOption(collectorURL = System.getProperty("collector.url", "http://localhost:4318"))
        IMQA.setup(option).initialize(this, this)
    }
}
