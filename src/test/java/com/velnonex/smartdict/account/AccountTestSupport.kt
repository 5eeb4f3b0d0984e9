package com.velnonex.smartdict.account

import android.content.Intent
import android.os.Looper
import com.velnonex.smartdict.TestServer
import com.velnonex.smartdict.network.model.LoginResponseDto
import com.velnonex.smartdict.splash.SplashActivity
import com.velnonex.smartdict.storage.PropertyStorage
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

object AccountTestSupport {

    /** Runs the main looper until [done] holds; network calls finish on their own threads meanwhile. */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Stores the session as the login screen does; returns the user id. */
    fun storeSession(dto: LoginResponseDto): Int {
        val userId = dto.user?.id ?: 0
        PropertyStorage.putString("token", dto.token)
        PropertyStorage.putLong(dto.expiresAt, "token_expired")
        PropertyStorage.putInt(userId, "user_id")
        return userId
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

    /** The app's start with the privacy consent already given: the splash bootstraps and opens the next screen. */
    fun launchApp(next: String): Intent {
        TestServer.start()
        PropertyStorage.putBoolean("privacy_consent_v1", true)
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return waitForStart(next)
    }

    fun launchLogin(): LoginActivity =
        Robolectric.buildActivity(LoginActivity::class.java, launchApp(LoginActivity::class.java.name)).setup().get()
}
