/*
 * Exercises the profile screen and the screens, sheets and dialogs it opens, under Robolectric
 * against the shared test server. Each test signs in through the repositories with signIn, which
 * stores the session and runs bootstrap. It then builds activities, clicks views and waits with
 * waitUntil for asynchronous loads. Started screens are popped from the shadow's queue with
 * started, and sheets and dialogs are found by fragment tag. Some assertions read the server's
 * private store by reflection. The server and its data outlive a single test, so tests either sign
 * in a fresh user with a unique id or write seeded values back.
 */
package com.velnonex.smartdict.profile

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.widget.EditText
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.velnonex.smartdict.R
import com.velnonex.smartdict.network.CosSigner
import com.velnonex.smartdict.network.NotifyUnreadStore
import com.velnonex.smartdict.TestServer
import com.velnonex.smartdict.account.AuthRepository
import com.velnonex.smartdict.account.IUserService
import com.velnonex.smartdict.account.LoginActivity
import com.velnonex.smartdict.buddy.BuddyRepository
import com.velnonex.smartdict.network.model.LoginResponseDto
import com.velnonex.smartdict.word.WordRepository
import com.google.gson.JsonObject
import java.net.URL
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.splash.AppBootstrapRegistry
import com.velnonex.smartdict.storage.PropertyStorage
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.velnonex.smartdict.account.AccountTestSupport
import com.velnonex.smartdict.account.AccountTestSupport.waitUntil

@RunWith(RobolectricTestRunner::class)
class ProfilePageTest {

    /** Stores a session the way the login screen does, then runs the app's bootstrap. */
    private fun signIn(login: suspend () -> Result<LoginResponseDto>) {
        TestServer.start()
        val dto = runBlocking { login() }.getOrThrow()
        AccountTestSupport.storeSession(dto)
        AppBootstrapRegistry.initialize(RuntimeEnvironment.getApplication())
    }

    /**
     * Shorthand for the seeded password accounts.
     */
    private fun signIn(account: String, password: String) = signIn { AuthRepository.passwordLogin(account, password) }

    /**
     * Pops the next started intent, so each call consumes one; it returns null when the queue is
     * empty.
     */
    private fun started(activity: ProfileActivity): String? = shadowOf(activity).nextStartedActivity?.component?.className

    @Test
    fun pageShowsTheUsersFiguresAndEachRowOpensItsScreen() {
        signIn("linxm", "Smart2025!")
        // The seed has no study records: three words are studied through the app's own requests, one of them wrong.
        runBlocking {
            // Three words are fetched from the deck; index 0 is recorded wrong and the other two
            // correct.
            WordRepository.fetchBatch("cet4_core", 3, null)!!.words.forEachIndexed { i, w ->
                WordRepository.recordStudy(w.wordId, if (i == 0) "wrong" else "correct", "cet4_core", w.sortOrder, false)
            }
        }
        val activity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        // Robolectric's package manager has no launcher icon of its own for the about dialog.
        shadowOf(activity.packageManager).setApplicationIcon(activity.packageName, ColorDrawable(0xFF4F6AF0.toInt()))
        val userId = activity.findViewById<TextView>(R.id.profileUserIdValue)
        // Both values load asynchronously and separately, so the wait covers both before the other
        // figures are read.
        waitUntil { userId.text.toString() == "ID: 30001-1001" && activity.findViewById<TextView>(R.id.profileStatWords).text.toString() == "3" }
        assertEquals("林小满", activity.findViewById<TextView>(R.id.profileNicknameValue).text.toString())
        // All three records fall on the current day, giving a streak of 1.
        assertEquals("1", activity.findViewById<TextView>(R.id.profileStatStreak).text.toString())
        // Two correct out of three is 66.66…, shown as 66%, so the rate is cut off rather than
        // rounded.
        assertEquals("66%", activity.findViewById<TextView>(R.id.profileStatRate).text.toString())

        activity.findViewById<View>(R.id.profileCopyIdButton).performClick()
        val clip = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The clipboard gets the ID without the label shown before it on the page.
        assertEquals("30001-1001", clip.getItemAt(0).text.toString())

        val menus = activity.findViewById<LinearLayout>(R.id.menuContainer)
        fun row(title: String) = (0 until menus.childCount).map { menus.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvMenuTitle).text.toString() == title }
        // The seeded welcome notification is unread.
        waitUntil { row("消息通知").findViewById<View>(R.id.vDot).visibility == View.VISIBLE }
        // Pay history and notifications start activities, while the other rows open fragments that
        // are checked by tag in the loop below.
        row("购买记录").performClick()
        assertEquals(PayHistoryActivity::class.java.name, started(activity))
        row("消息通知").performClick()
        assertEquals(ProfilePanelActivity::class.java.name, started(activity))
        for ((title, tag) in listOf("学习设置" to "panel_settings", "学习报告" to "panel_report", "用户反馈" to "panel_feedback", "关于平台" to "AboutPlatformDialog")) {
            row(title).performClick()
            // The fragment transaction commits on the main looper, so the looper is idled before
            // the tag lookup.
            shadowOf(Looper.getMainLooper()).idle()
            // The row title is the assertion message, so a failure names the row.
            assertTrue(title, activity.supportFragmentManager.findFragmentByTag(tag) != null)
        }

        // Ten quick taps on the copyright open the debug screen; nine don't.
        while (started(activity) != null) Unit
        val copyright = activity.findViewById<View>(R.id.tvCopyright)
        repeat(9) { copyright.performClick() }
        // Nine taps stay below the threshold and start nothing.
        assertEquals(null, started(activity))
        copyright.performClick()
        assertEquals(DebugActivity::class.java.name, started(activity))

        // Signed out, the page shows only the login hint, which opens the login screen.
        PropertyStorage.remove("token")
        // With the token removed, the new page treats the user as signed out.
        val out = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        val hint = out.findViewById<TextView>(R.id.profileLoginHint)
        assertEquals(View.VISIBLE, hint.visibility)
        assertEquals(View.GONE, out.findViewById<View>(R.id.profileContent).visibility)
        hint.performClick()
        assertEquals(LoginActivity::class.java.name, started(out))
    }

    @Test
    fun pageShowsAgainAfterLoggingOutAndBackIn() {
        signIn("linxm", "Smart2025!")
        // The controller is kept so the same activity can be paused and resumed instead of
        // rebuilt.
        val controller = Robolectric.buildActivity(ProfileActivity::class.java).setup()
        val hint = controller.get().findViewById<View>(R.id.profileLoginHint)
        waitUntil { controller.get().findViewById<TextView>(R.id.profileUserIdValue).text.toString() == "ID: 30001-1001" }
        // Logs out through the service locator; the page notices the change on its next resume.
        ServiceManager.getService(IUserService::class.java)!!.logout()
        controller.pause().resume()
        // The hint view was taken before logout, so the same activity updates in place on resume.
        assertEquals(View.VISIBLE, hint.visibility)

        // Storing a new session without rerunning bootstrap is enough for the resumed page to show
        // the profile again.
        AccountTestSupport.storeSession(runBlocking { AuthRepository.passwordLogin("linxm", "Smart2025!") }.getOrThrow())
        controller.pause().resume()
        waitUntil { hint.visibility == View.GONE && controller.get().findViewById<View>(R.id.profileUserIdValue).isShown }
    }

    @Test
    fun notificationIsMarkedReadOnceAndTheCountGoesDownByOne() {
        // A new user has the welcome notification; an invite from the seeded user adds a second, newer one.
        signIn { AuthRepository.weixinAppLogin("profile-notify-${System.nanoTime()}") }
        // The invite from the seeded account gives the new user a second unread notification.
        runBlocking { BuddyRepository.inviteFromShare(1001) }
        // refresh(true) fetches the unread count from the server: the welcome and the invite make
        // 2.
        assertEquals(2, runBlocking { NotifyUnreadStore.refresh(true) })
        val page = Robolectric.buildActivity(ProfileActivity::class.java).setup()
        val menus = page.get().findViewById<LinearLayout>(R.id.menuContainer)
        fun dot() = (0 until menus.childCount).map { menus.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvMenuTitle).text.toString() == "消息通知" }.findViewById<View>(R.id.vDot)
        waitUntil { menus.childCount > 0 && dot().visibility == View.VISIBLE }

        val activity = Robolectric.buildActivity(ProfilePanelActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_profile_list)
        // The first row opens by itself and counts as read: one less, on the server and in the cached count.
        waitUntil { list.childCount == 2 && NotifyUnreadStore.getCachedCount() == 1 }
        // The server count also drops to 1, so the read was sent and not only cached.
        assertEquals(1, runBlocking { NotifyUnreadStore.refresh(true) })

        // Closing and opening the already-read row sends nothing and leaves the count alone.
        list.getChildAt(0).performClick()
        list.getChildAt(0).performClick()
        // Idling for a while gives any stray mark-read request time to land before the counts are
        // checked.
        repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(1, NotifyUnreadStore.getCachedCount())
        assertEquals(1, runBlocking { NotifyUnreadStore.refresh(true) })

        // "All read" from the toolbar clears the rest; back on the profile page the dot goes.
        activity.findViewById<MaterialToolbar>(R.id.toolbar_profile_panel).menu.performIdentifierAction(R.id.action_mark_all_read, 0)
        // The cached count reaches zero once the mark-all request completes.
        waitUntil { NotifyUnreadStore.getCachedCount() == 0 }
        assertEquals(0, runBlocking { NotifyUnreadStore.refresh(true) })
        // Pausing and resuming makes the profile page read the unread state again.
        page.pause().resume()
        waitUntil { dot().visibility == View.GONE }
    }

    @Test
    fun editedNicknameAndAvatarComeBackToThePage() {
        signIn("zhouyi", "Study2025!")
        // The replacement server lives for the whole test run: the seeded nickname goes back.
        try { editProfile() } finally { runBlocking { ProfileRepository.updateProfile("周一", "") } }
    }

    /**
     * Runs inside the try in its caller, so the nickname is restored even when an assertion here
     * fails.
     */
    private fun editProfile() {
        val activity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        waitUntil { activity.findViewById<TextView>(R.id.profileUserIdValue).text.toString() == "ID: 30001-1002" }

        activity.findViewById<View>(R.id.profileEditButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = activity.supportFragmentManager.findFragmentByTag("edit_profile") as EditProfileSheet
        // An 8 by 8 solid-colour PNG, which is a valid image for decoding and small enough to
        // upload quickly.
        val png = java.io.ByteArrayOutputStream().also {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                .apply { eraseColor(0xFF4F6AF0.toInt()) }.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
        }
        val picked = File(activity.cacheDir, "picked.png").apply { writeBytes(png.toByteArray()) }
        // Hands the file to the sheet as if the picker had returned it, which starts the avatar
        // upload.
        EditProfileSheet.onImagePicked(sheet, Uri.fromFile(picked))
        sheet.requireView().findViewById<EditText>(R.id.et_nick_name).setText("周一一")
        // Saving is refused while the avatar uploads, so it is tried until the sheet closes.
        val save = sheet.requireView().findViewById<View>(R.id.btn_save)
        // Each pass clicks save if the sheet is still added and the button enabled, then sleeps.
        // The wait ends only when the sheet has gone.
        waitUntil {
            if (sheet.isAdded && save.isEnabled) save.performClick()
            Thread.sleep(50)
            !sheet.isAdded
        }

        waitUntil { activity.findViewById<TextView>(R.id.profileNicknameValue).text.toString() == "周一一" }
        // The cached page and a fresh load must agree on the new avatar URL, which shows the
        // upload reached both the cache and the server.
        val cached = ProfileRepository.loadCachedPage(1002)!!.profile
        assertTrue(cached.avatarUrl, cached.avatarUrl.contains(".myqcloud.com/smartdict/"))
        assertEquals(cached.avatarUrl, runBlocking { ProfileRepository.loadPage(1002, false) }!!.profile.avatarUrl)
        // The uploaded picture shows in place of the initial, also on a page opened afresh.
        waitUntil { activity.findViewById<View>(R.id.ivAvatar).visibility == View.VISIBLE }
        // A new activity has to get the avatar from stored data, not from the first page's views.
        val reopened = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        waitUntil { reopened.findViewById<View>(R.id.ivAvatar).visibility == View.VISIBLE }
    }

    @Test
    fun mistakeThresholdChangeIsSavedAndReloaded() {
        // A new user: the server lives for the whole run, and a rerun would start from a raised threshold.
        signIn { AuthRepository.weixinAppLogin("profile-threshold-${System.nanoTime()}") }
        // The user is new, so the threshold starts from its default on every run.
        val activity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        ProfilePanelBottomSheet.show(activity, "settings")
        shadowOf(Looper.getMainLooper()).idle()
        // The tag is "panel_" plus the mode passed to show.
        val sheet = activity.supportFragmentManager.findFragmentByTag("panel_settings") as ProfilePanelBottomSheet
        val count = sheet.requireView().findViewById<TextView>(R.id.tvMistakeCount)
        // The sheet shows the cached settings at once, then the server's: the tap waits for that refresh.
        waitUntil { count.text.isNotEmpty() && sheet.lifecycleScope.coroutineContext.job.children.none { it.isActive } }
        // before is read after the server refresh, so the increments are measured from the stored
        // value.
        val before = count.text.toString().toInt()

        sheet.requireView().findViewById<View>(R.id.btnMistakePlus).performClick()
        // The count changes as soon as the tap happens, while the save is delayed.
        assertEquals("${before + 1}", count.text.toString())
        // The save waits out its 800 ms debounce.
        waitUntil {
            // Each pass moves the main looper clock on by 100 ms, so the 800 ms debounce timer
            // fires after about eight passes.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            // Reads the settings back from the server, so the wait ends only when the save has
            // arrived there.
            runBlocking { ProfileExtrasRepository.loadStudySettings(PropertyStorage.getInt("user_id")) }?.mistakeAutoThreshold == before + 1
        }

        // Closed before the debounce ends, the sheet still saves the threshold it shows.
        sheet.requireView().findViewById<View>(R.id.btnMistakePlus).performClick()
        // Dismissed during the second debounce, the sheet must still store before + 2, which the
        // wait below reads from the server.
        sheet.dismiss()
        waitUntil {
            runBlocking { ProfileExtrasRepository.loadStudySettings(PropertyStorage.getInt("user_id")) }?.mistakeAutoThreshold == before + 2
        }
    }

    /**
     * Shows the panel in the given mode, idles the looper so the transaction commits, and returns
     * the sheet by its tag.
     */
    private fun openPanel(activity: ProfileActivity, mode: String): ProfilePanelBottomSheet {
        ProfilePanelBottomSheet.show(activity, mode)
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.findFragmentByTag("panel_$mode") as ProfilePanelBottomSheet
    }

    @Test
    fun reportShowsTheDayStudiedFirst() {
        signIn { AuthRepository.weixinAppLogin("profile-report-${System.nanoTime()}") }
        runBlocking {
            // Two words are recorded correct for a fresh user, so today's row should report 2
            // words.
            WordRepository.fetchBatch("cet4_core", 2, null)!!.words.forEach {
                WordRepository.recordStudy(it.wordId, "correct", "cet4_core", it.sortOrder, false)
            }
        }
        val sheet = openPanel(Robolectric.buildActivity(ProfileActivity::class.java).setup().get(), "report")
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.recyclerList)
        // The report rows load asynchronously, and the first laid-out child has to be today's row.
        waitUntil { list.childCount > 0 }
        val first = list.getChildAt(0)
        assertTrue(first.findViewById<TextView>(R.id.tvDate).text.startsWith("今天"))
        assertEquals("今天已学 2 个单词", first.findViewById<TextView>(R.id.tvWordsHint).text.toString())
    }

    @Test
    fun feedbackArrivesWithItsTextCategoryAndImage() {
        signIn("linxm", "Smart2025!")
        val activity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        val sheet = openPanel(activity, "feedback")
        val view = sheet.requireView()
        val chips = view.findViewById<ChipGroup>(R.id.chipCategory)
        (0 until chips.childCount).map { chips.getChildAt(it) as Chip }.last().isChecked = true
        view.findViewById<EditText>(R.id.etFeedbackContent).setText("单词发音偶尔加载很慢")

        // The picked image goes up to the server's object store and shows as a thumbnail.
        val bytes = ByteArray(64) { (it * 3).toByte() }
        // Arbitrary bytes saved under a png name: they are only compared byte for byte after the
        // round trip, never decoded.
        val picked = File(activity.cacheDir, "shot.png").apply { writeBytes(bytes) }
        view.findViewById<View>(R.id.btnAddImage).performClick()
        // The add-image button starts a picker for a result, and the test answers that request
        // with the file's URI.
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val images = view.findViewById<RecyclerView>(R.id.rvImages)
        // The image list holds exactly one item once the picked file has been taken in.
        waitUntil { images.adapter!!.itemCount == 1 }

        view.findViewById<View>(R.id.btnFeedbackSubmit).performClick()
        // The sheet closes itself after a successful submit, which marks the request as done.
        waitUntil { !sheet.isAdded }

        // The replacement server keeps what it received.
        val store = TestServer.start().javaClass.getDeclaredField("store").apply { isAccessible = true }.get(TestServer.start())
        // The store's field comes back untyped through reflection, hence the unchecked cast.
        @Suppress("UNCHECKED_CAST")
        val received = store.javaClass.getDeclaredField("feedback").apply { isAccessible = true }.get(store) as List<JsonObject>
        val last = received.last()
        assertEquals("单词发音偶尔加载很慢", last.get("content").asString)
        // The last chip checked above maps to the "other" category.
        assertEquals("other", last.get("category").asString)
        // single() fails unless exactly one attachment arrived.
        val url = last.getAsJsonArray("attachments").single().asString
        assertTrue(url, url.contains(".myqcloud.com/smartdict/feedback_"))
        // The stored URL is signed before fetching, and the bytes read back must equal the ones
        // picked.
        assertTrue(bytes.contentEquals(URL(runBlocking { CosSigner.sign(url) }).readBytes()))
    }

    @Test
    fun aboutShowsThePlatformInfoAndItsTexts() {
        signIn("linxm", "Smart2025!")
        val activity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        // Robolectric's package manager has no launcher icon of its own to hand out.
        shadowOf(activity.packageManager).setApplicationIcon(activity.packageName, ColorDrawable(0xFF4F6AF0.toInt()))
        // Shown directly rather than from its menu row, so this test does not wait for the menu to
        // load.
        AboutPlatformDialog().show(activity.supportFragmentManager, "AboutPlatformDialog")
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("AboutPlatformDialog") as AboutPlatformDialog
        val name = dialog.requireView().findViewById<TextView>(R.id.tvPlatName)
        // The platform name fills in after an asynchronous load.
        waitUntil { name.text.toString() == "SmartDict" }
        val rows = dialog.requireView().findViewById<LinearLayout>(R.id.platDetailsContainer)
        // The first details row opens the agreement text in an alert dialog, which is read back
        // through ShadowDialog.
        rows.getChildAt(0).performClick()
        val agreement = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(agreement.findViewById<TextView>(android.R.id.message)!!.text.startsWith("欢迎使用 SmartDict"))
    }

    @Test
    fun debugScreenShowsDiagnosticsAndCopiesThem() {
        signIn("linxm", "Smart2025!")
        val activity = Robolectric.buildActivity(DebugActivity::class.java).setup().get()
        val text = activity.findViewById<TextView>(R.id.tv_content).text.toString()
        // The diagnostics include the signed-in user's number; the text is the assertion message
        // so a failure shows it.
        assertTrue(text, text.contains("1001"))
        activity.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_copy, 0)
        val clip = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The copy menu item puts exactly the displayed text on the clipboard.
        assertEquals(text, clip.getItemAt(0).text.toString())
    }
}
