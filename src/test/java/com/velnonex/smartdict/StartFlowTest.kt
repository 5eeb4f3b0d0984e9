/*
 * Checks the launch through the real Application against the shared stub server: the privacy
 * consent dialog on agree and on exit, a stored unexpired session that skips the dialog and opens
 * the main screen with three tabs, and a knowledge deep link that opens the matching article.
 * Helpers pump the main looper. nextScreen also waits in real time, because the splash moves on
 * only after a real network answer.
 */
package com.velnonex.smartdict

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper.getMainLooper
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.velnonex.smartdict.knowledge.KnowledgeDetailActivity
import com.velnonex.smartdict.splash.AppBootstrapRegistry
import com.velnonex.smartdict.splash.PrivacyConsentStore
import com.velnonex.smartdict.splash.SplashActivity
import com.velnonex.smartdict.storage.PropertyStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The launch through the real Application: consent, bootstrap, and the screen after the splash. */
@RunWith(RobolectricTestRunner::class)
class StartFlowTest {
    /**
     * Starts the stub server before any activity runs, so the app's first request reaches it.
     */
    init { TestServer.start() }

    init {
        TestServer.start()
    }

    /** A dialog that an earlier test's late answer shows (the update prompt) may come after it. */
    private fun consentDialog() = ShadowDialog.getShownDialogs().last { it is AlertDialog } as AlertDialog

    /** Runs the splash's posted work and its minimum display time. */
    private fun passSplash() = shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** The splash's warm-up is a real request: idles until the splash starts its next screen. */
    private fun nextScreen(splash: SplashActivity): Intent {
        // Polls for up to 10 s of wall time, pumping a second of looper time and sleeping 50 ms
        // per pass, and fails with a message instead of hanging.
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            passSplash()
            shadowOf(splash).nextStartedActivity?.let { return it }
            check(System.currentTimeMillis() < deadline) { "the splash started no screen" }
            Thread.sleep(50)
        }
    }

    @Test
    fun firstLaunchAgreeStoresConsentBootstrapsAndGoesToLogin() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // On a first launch, the consent dialog's positive button must carry the
        // agree-and-continue text.
        assertEquals(splash.getString(R.string.agree_and_continue),
            consentDialog().getButton(DialogInterface.BUTTON_POSITIVE).text)

        consentDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        passSplash()

        // After agreeing and the splash time, consent is stored, bootstrap is ready, the login
        // screen is started and the splash finishes.
        assertTrue(PrivacyConsentStore.hasAccepted)
        assertTrue(AppBootstrapRegistry.isReady())
        assertEquals("com.velnonex.smartdict.account.LoginActivity",
            shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun exitFinishesWithoutConsent() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        consentDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        passSplash()

        // Refusing finishes the splash with no consent stored and no next screen started.
        assertTrue(splash.isFinishing)
        assertFalse(PrivacyConsentStore.hasAccepted)
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun storedSessionSkipsDialogAndOpensMainWithThreeTabs() {
        // Consent plus a token that expires an hour ahead makes a stored session, so no dialog may
        // show; putLong takes the value first and the key second.
        PropertyStorage.putBoolean("privacy_consent_v1", true)
        PropertyStorage.putString("token", "stored-token")
        PropertyStorage.putLong(System.currentTimeMillis() + 3_600_000, "token_expired")

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertNull(ShadowDialog.getLatestDialog())

        val next = nextScreen(splash)
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val menu = main.findViewById<BottomNavigationView>(R.id.bottom_nav).menu
        // The bottom bar must list exactly these three tabs, in this order.
        assertEquals(listOf("首页", "词书", "知识"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
    }

    @Test
    fun knowledgeLinkOpensThatArticleThroughTheKnowledgeService() {
        PropertyStorage.putBoolean("privacy_consent_v1", true)
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("smartdict://knowledge?articleId=3"))
        val main = Robolectric.buildActivity(MainActivity::class.java, link).setup().get()
        shadowOf(getMainLooper()).idle()

        // MainActivity may start other screens first, so started intents are drained until the
        // detail screen appears, which must carry the link's articleId of 3.
        val detail = generateSequence { shadowOf(main).nextStartedActivity }
            .first { it.component?.className == KnowledgeDetailActivity::class.java.name }
        assertEquals(3, detail.getIntExtra("articleId", 0))
        // The bottom bar must also switch to the knowledge tab.
        assertEquals(R.id.nav_knowledge, main.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId)
    }
}
