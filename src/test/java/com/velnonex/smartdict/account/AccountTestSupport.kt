package com.velnonex.smartdict.account

import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/** The replacement server, started once per JVM; the app reads its address from smartdict.api.baseUrl. */
object AccountTestSupport {
    val server: StubServer by lazy {
        StubServer.start(0).also { System.setProperty("smartdict.api.baseUrl", it.baseUrl()) }
    }

    /** Runs the main looper until [done] holds; network calls finish on their own threads meanwhile. */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** The next activity the app started, if any. */
    fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    fun waitForStart(className: String): Intent {
        var found: Intent? = null
        waitUntil {
            found = generateSequence { nextStarted() }.firstOrNull { it.component?.className == className }
            found != null
        }
        return found!!
    }
}
