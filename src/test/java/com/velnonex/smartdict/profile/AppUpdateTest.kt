/*
 * Drives the in-app update flow from ProfileActivity under Robolectric against the test server's
 * seeded release. signIn logs in, stores the session and runs app bootstrap. release reaches the
 * server's private seed by reflection so a test can set forceUpdate, and the test resets it in
 * finally because the server serves the whole run. The tests find AppUpdateDialog by its fragment
 * tag and wait for it with waitUntil. They compare the APK downloaded to the cache folder with the
 * server's copy and look for an install intent among the started activities.
 */
package com.velnonex.smartdict.profile

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import com.google.gson.JsonObject
import com.velnonex.smartdict.R
import com.velnonex.smartdict.TestServer
import com.velnonex.smartdict.account.AuthRepository
import com.velnonex.smartdict.splash.AppBootstrapRegistry
import com.velnonex.smartdict.storage.PropertyStorage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import com.velnonex.smartdict.account.AccountTestSupport
import com.velnonex.smartdict.account.AccountTestSupport.waitUntil

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {

    private fun signIn() {
        TestServer.start()
        val dto = runBlocking { AuthRepository.passwordLogin("linxm", "Smart2025!") }.getOrThrow()
        AccountTestSupport.storeSession(dto)
        // Bootstrap runs after the session is stored, so the app starts up as signed in.
        AppBootstrapRegistry.initialize(RuntimeEnvironment.getApplication())
        // FileProvider keeps its roots statically, while each Robolectric test has its own cache folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** The replacement server's seeded release (test-side only). */
    private fun release(): JsonObject {
        // The seed is read through the private store field by reflection; the test relies on
        // TestServer.start() handing back the running server each time.
        val store = TestServer.start().javaClass.getDeclaredField("store").apply { isAccessible = true }.get(TestServer.start())
        val seed = store.javaClass.getDeclaredField("seed").apply { isAccessible = true }.get(store) as JsonObject
        return seed.getAsJsonObject("release")
    }

    private fun dialogOf(activity: ProfileActivity): AppUpdateDialog? =
        activity.supportFragmentManager.findFragmentByTag("app_update_dialog") as AppUpdateDialog?

    private fun apkFile() = File(RuntimeEnvironment.getApplication().cacheDir, "smartdict_120.apk")

    /**
     * nextStartedActivity pops one intent per call and returns null when none is left, which ends
     * generateSequence. any stops at the first intent that views an APK.
     */
    private fun installerStarted(): Boolean =
        generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
            .any { it.action == Intent.ACTION_VIEW && it.type == "application/vnd.android.package-archive" }

    @Test
    fun aboutFindsTheReleaseAndUpdateDownloadsAndInstallsIt() {
        signIn()
        // Deleting the file first makes the final byte comparison prove that a fresh download
        // happened.
        apkFile().delete()
        val activity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        // The About dialog opens beside the check; Robolectric has no launcher icon to give it.
        shadowOf(activity.packageManager).setApplicationIcon(activity.packageName, ColorDrawable(0xFF4F6AF0.toInt()))
        val menus = activity.findViewById<LinearLayout>(R.id.menuContainer)
        // The menu rows and the user ID load asynchronously, and a click made before they exist
        // would find no row.
        waitUntil { menus.childCount > 0 && activity.findViewById<TextView>(R.id.profileUserIdValue).text.isNotEmpty() }
        (0 until menus.childCount).map { menus.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvMenuTitle).text.toString() == "关于平台" }.performClick()
        // The dialog is a fragment whose view is created later on the main looper, so the wait is
        // on its view and not only on the fragment.
        waitUntil { dialogOf(activity)?.view != null }

        val view = dialogOf(activity)!!.requireView()
        // Only the version and its separator are checked, and the rest of the line may vary.
        assertTrue(view.findViewById<TextView>(R.id.tvUpdateVersion).text.startsWith("1.2.0 · "))
        assertTrue(view.findViewById<TextView>(R.id.tvUpdateDesc).text.startsWith("1. 新增学习报告"))
        // In a normal update the second button keeps its postpone label; the forced test below
        // checks that the label changes.
        assertEquals("以后再说", view.findViewById<TextView>(R.id.btnUpdateLater).text.toString())

        // A normal update downloads in the background and opens the installer.
        view.findViewById<View>(R.id.btnUpdateNow).performClick()
        // A normal update dismisses the dialog before the download finishes, so the installer
        // check comes afterwards.
        waitUntil { dialogOf(activity) == null }
        waitUntil { installerStarted() }
        val apkUrl = TestServer.start().baseUrl() + "media/smartdict-1.2.0.apk"
        // The expected bytes are fetched from the same media URL, so the comparison does not
        // depend on what the seeded file contains.
        assertTrue(apkFile().readBytes().contentEquals(java.net.URL(apkUrl).readBytes()))
    }

    @Test
    fun forcedUpdateCannotBeSkipped() {
        signIn()
        // The JsonObject is the server's own seed, so a property set on it changes the release
        // that the next check receives.
        val release = release()
        release.addProperty("forceUpdate", true)
        try {
            // Leaving: "停止使用" closes the app.
            val first = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
            // Called directly with throttled = false, as opposed to the throttled call at the end
            // that is expected to show nothing.
            AppUpdateChecker.checkAndPrompt(first, throttled = false)
            waitUntil { dialogOf(first)?.view != null }
            val dialog = dialogOf(first)!!
            // A dialog that is not cancelable cannot be dismissed with back or with a touch
            // outside it.
            assertFalse(dialog.isCancelable)
            val stop = dialog.requireView().findViewById<TextView>(R.id.btnUpdateLater)
            assertEquals("停止使用", stop.text.toString())
            stop.performClick()
            // The stop button finishes the activity itself, not only the dialog.
            assertTrue(first.isFinishing)

            // Updating: the progress shows in the dialog until the download is done.
            apkFile().delete()
            val second = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
            AppUpdateChecker.checkAndPrompt(second, throttled = false)
            waitUntil { dialogOf(second)?.view != null }
            val view = dialogOf(second)!!.requireView()
            view.findViewById<View>(R.id.btnUpdateNow).performClick()
            // Once a forced download starts, the leave button is hidden and the progress bar is
            // shown.
            assertEquals(View.GONE, view.findViewById<View>(R.id.btnUpdateLater).visibility)
            assertEquals(View.VISIBLE, view.findViewById<View>(R.id.progressDownload).visibility)
            val progress = view.findViewById<TextView>(R.id.tvDownloadProgress)
            waitUntil { progress.text.toString() == "下载完成，正在安装…" }
            assertTrue(apkFile().length() > 0)
            // Unlike in the normal flow, the forced dialog stays added after the download
            // completes.
            assertTrue(dialogOf(second)!!.isAdded)

            // Within the hour a throttled check on start asks nothing.
            PropertyStorage.putLong(System.currentTimeMillis(), "app_update_last_check_ts")
            val third = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
            AppUpdateChecker.checkAndPrompt(third, throttled = true)
            // There is no event to wait for, so the looper is idled for a while to give a dialog
            // the chance to appear if the check were to show one.
            repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
            assertNull(dialogOf(third))
        } finally {
            // Put back so that later tests in the same run see the seeded normal release.
            release.addProperty("forceUpdate", false)
        }
    }
}
