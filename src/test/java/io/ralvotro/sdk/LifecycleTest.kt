/*
 * Drives activities and fragments through their lifecycles and checks the root spans the SDK emits
 * and the last-screen files it writes. It also checks how the SDK wraps click listeners and
 * WebView clients. Since tests share a sandbox, state held in SDK singletons is reset by
 * reflection before each test.
 */
package io.ralvotro.sdk

import app.clicks.ClickListenerRebinder
import app.fragment.ActivityLifecycleTracker
import app.fragment.FragmentWebViewClient
import app.fragment.PageStartLogger
import io.opentelemetry.proto.trace.v1.Span
import io.ralvotro.sdk.Harness.attrs
import io.ralvotro.sdk.core.IMQA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LifecycleTest {
    @Before
    fun forgetReboundButtons() {
        // Clears reboundIds, which would otherwise still hold ids from an earlier test's views.
        val tracker = IMQA::class.java.getDeclaredField("viewClickTracker").apply { isAccessible = true }
        (tracker.get(IMQA) as ClickListenerRebinder).reboundIds.clear()
        // Activities that other tests left started would keep the app in the foreground.
        ActivityLifecycleTracker::class.java.getDeclaredField("startedActivities").apply { isAccessible = true }.setInt(null, 0)
    }

    private fun root(name: String): Span = Harness.await(name) {
        Harness.collector.spans.lastOrNull { it.name == name && it.parentSpanId.isEmpty }
    }

    @Test
    fun activityLifecycleIsTracedAndItsViewsAreBound() {
        val app = Harness.start()
        val controller = Robolectric.buildActivity(ShopActivity::class.java).setup()
        val activity = controller.get()
        assertTrue(shadowOf(activity.webView).webViewClient is PageStartLogger)
        // The button's listener has been replaced by the SDK, yet the click below still reaches
        // the activity's own listener.
        assertNotSame(activity.listener, shadowOf(activity.button).onClickListener)
        activity.button.performClick()
        assertEquals(1, activity.clicks)

        // A second activity starts before the first stops, so stopping the first keeps the app in
        // the foreground and emits no Background span; Background appears only once the second
        // stops.
        val next = Robolectric.buildActivity(ShopActivity::class.java).setup()
        controller.pause().stop()
        Harness.flush()
        assertTrue(Harness.collector.spans.none { it.name == "ShopActivity (Background)" })
        next.pause().stop().destroy()
        assertEquals("render", attrs(root("ShopActivity (onActivityCreated)"))["span.type"])
        assertEquals("app_lifecycle", attrs(root("ShopActivity (Background)"))["span.type"])
        // Starting the first activity again brings the app back, which gives a Foreground root
        // span.
        controller.start()
        assertEquals("app_lifecycle", attrs(root("ShopActivity (Foreground)"))["span.type"])
        controller.resume().pause().stop().destroy()
        root("ShopActivity (onActivityDestroyed)")
        assertEquals("ShopActivity", File(app.filesDir, "last_screen_name.txt").readText())
        assertEquals("activity", File(app.filesDir, "last_screen_type.txt").readText())
    }

    @Test
    fun fragmentLifecycleIsTracedOnceAndItsWebViewCarriesTheSession() {
        Harness.start()
        val controller = Robolectric.buildActivity(ShopActivity::class.java).setup()
        val fragment = controller.get().showCart()
        val created = root("CartFragment (onFragmentCreated)")
        assertEquals("CartFragment", attrs(created)["screen.name"])
        controller.pause().stop().destroy()
        root("CartFragment (onFragmentViewDestroyed)")
        // There must be exactly one root created span, even though the fragment went through its
        // whole lifecycle.
        assertEquals(1, Harness.collector.spans.count { it.name == "CartFragment (onFragmentCreated)" && it.parentSpanId.isEmpty })

        val webView = fragment.webView
        val client = shadowOf(webView).webViewClient
        assertTrue(client is FragmentWebViewClient)
        client.onPageStarted(webView, "https://shop.example/cart", null)
        assertEquals("window.__imqa_session_id = '${IMQA.getSessionId()}';", shadowOf(webView).lastEvaluatedJavascript.trim())
        // With sampleRate 0.0, shouldSendEvent never holds, since nextDouble is never below zero,
        // and the injected script then ends by setting __imqa_deactivated; the finally restores
        // 1.0 for later tests.
        Harness.option.sampleRate = 0.0
        try {
            client.onPageStarted(webView, "https://shop.example/cart", null)
        } finally {
            Harness.option.sampleRate = 1.0
        }
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.endsWith("window.__imqa_deactivated = true;"))
    }
}
