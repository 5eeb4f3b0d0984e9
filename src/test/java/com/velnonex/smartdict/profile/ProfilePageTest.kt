package com.velnonex.smartdict.profile

import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.widget.EditText
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.velnonex.smartdict.network.NetworkModule
import com.velnonex.smartdict.network.NotifyUnreadStore
import com.velnonex.smartdict.TestServer
import com.velnonex.smartdict.account.AuthRepository
import com.velnonex.smartdict.splash.AppBootstrapRegistry
import com.velnonex.smartdict.storage.PropertyStorage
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

@RunWith(RobolectricTestRunner::class)
class ProfilePageTest {

    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Signs the seeded user in the way the login screen stores a session, then runs the app's bootstrap. */
    private fun signIn(account: String, password: String) {
        TestServer.start()
        val dto = runBlocking { AuthRepository.passwordLogin(account, password) }.getOrThrow()
        PropertyStorage.putString("token", dto.token)
        PropertyStorage.putLong(dto.expiresAt, "token_expired")
        PropertyStorage.putInt(dto.user?.id ?: 0, "user_id")
        AppBootstrapRegistry.initialize(RuntimeEnvironment.getApplication())
        // Uploads go to the object store of the server the API client talks to.
        System.setProperty("smartdict.cos.baseUrl", NetworkModule.retrofit.baseUrl().toString() + "cos/object")
    }

    @Test
    fun pageShowsTheSignedInUsersProfileAndMenus() {
        signIn("linxm", "Smart2025!")
        val activity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        val userId = activity.findViewById<TextView>(R.id.profileUserIdValue)
        waitUntil { userId.text.toString() == "ID: 30001-1001" }

        assertEquals("林小满", activity.findViewById<TextView>(R.id.profileNicknameValue).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.profileLoginHint).visibility)
        val menus = activity.findViewById<LinearLayout>(R.id.menuContainer)
        val titles = (0 until menus.childCount).map { menus.getChildAt(it).findViewById<TextView>(R.id.tvMenuTitle).text.toString() }
        assertTrue(titles.toString(), titles.containsAll(listOf("学习设置", "学习报告", "用户反馈", "关于平台")))
    }

    @Test
    fun notificationIsMarkedReadOnceWhenItsRowOpens() {
        signIn("zhouyi", "Study2025!")
        assertEquals(1, runBlocking { NotifyUnreadStore.refresh(true) })

        val activity = Robolectric.buildActivity(ProfilePanelActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_profile_list)
        // The first row opens by itself and counts as read.
        waitUntil { list.childCount > 0 && NotifyUnreadStore.getCachedCount() == 0 }
        assertEquals(0, runBlocking { NotifyUnreadStore.refresh(true) })
        assertTrue(ProfileNotifyReadBus.consumeDotDirty())

        // Closing and opening an already-read row sends nothing and leaves the count alone.
        NotifyUnreadStore.setCachedCount(5)
        list.getChildAt(0).performClick()
        list.getChildAt(0).performClick()
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(5, NotifyUnreadStore.getCachedCount())
    }

    @Test
    fun editedNicknameAndAvatarComeBackToThePage() {
        signIn("zhouyi", "Study2025!")
        // The replacement server lives for the whole test run: the seeded nickname goes back.
        try { editProfile() } finally { runBlocking { ProfileRepository.updateProfile("周一", "") } }
    }

    private fun editProfile() {
        val activity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        waitUntil { activity.findViewById<TextView>(R.id.profileUserIdValue).text.toString() == "ID: 30001-1002" }

        activity.findViewById<View>(R.id.profileEditButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = activity.supportFragmentManager.findFragmentByTag("edit_profile") as EditProfileSheet
        val picked = File(activity.cacheDir, "picked.png").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        EditProfileSheet.onImagePicked(sheet, Uri.fromFile(picked))
        sheet.requireView().findViewById<EditText>(R.id.et_nick_name).setText("周一一")
        // Saving is refused while the avatar uploads, so it is tried until the sheet closes.
        val save = sheet.requireView().findViewById<View>(R.id.btn_save)
        waitUntil {
            if (sheet.isAdded) save.performClick()
            Thread.sleep(50)
            !sheet.isAdded
        }

        waitUntil { activity.findViewById<TextView>(R.id.profileNicknameValue).text.toString() == "周一一" }
        val cached = ProfileRepository.loadCachedPage(1002)!!.profile
        assertTrue(cached.avatarUrl, cached.avatarUrl.contains("/cos/object/"))
        assertEquals(cached.avatarUrl, runBlocking { ProfileRepository.loadPage(1002, false) }!!.profile.avatarUrl)
    }

    @Test
    fun mistakeThresholdChangeIsSavedAndReloaded() {
        signIn("linxm", "Smart2025!")
        val activity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        ProfilePanelBottomSheet.show(activity, "settings")
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = activity.supportFragmentManager.findFragmentByTag("panel_settings") as ProfilePanelBottomSheet
        val count = sheet.requireView().findViewById<TextView>(R.id.tvMistakeCount)
        waitUntil { count.text.isNotEmpty() }
        val before = count.text.toString().toInt()

        sheet.requireView().findViewById<View>(R.id.btnMistakePlus).performClick()
        assertEquals("${before + 1}", count.text.toString())
        // The save waits out its 800 ms debounce.
        waitUntil {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            runBlocking { ProfileExtrasRepository.loadStudySettings(1001) }?.mistakeAutoThreshold == before + 1
        }
    }

    private fun openPanel(activity: ProfileActivity, mode: String): ProfilePanelBottomSheet {
        ProfilePanelBottomSheet.show(activity, mode)
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.findFragmentByTag("panel_$mode") as ProfilePanelBottomSheet
    }

    @Test
    fun reportListsTodayFirst() {
        signIn("linxm", "Smart2025!")
        val sheet = openPanel(Robolectric.buildActivity(ProfileActivity::class.java).setup().get(), "report")
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.recyclerList)
        waitUntil { list.childCount > 0 }
        val first = list.getChildAt(0).findViewById<TextView>(R.id.tvDate).text.toString()
        assertTrue(first, first.startsWith("今天"))
    }

    @Test
    fun feedbackArrivesWithItsTextAndCategory() {
        signIn("linxm", "Smart2025!")
        val sheet = openPanel(Robolectric.buildActivity(ProfileActivity::class.java).setup().get(), "feedback")
        val view = sheet.requireView()
        val chips = view.findViewById<ChipGroup>(R.id.chipCategory)
        (0 until chips.childCount).map { chips.getChildAt(it) as Chip }.last().isChecked = true
        view.findViewById<EditText>(R.id.etFeedbackContent).setText("单词发音偶尔加载很慢")
        view.findViewById<View>(R.id.btnFeedbackSubmit).performClick()
        waitUntil { !sheet.isAdded }

        // The replacement server keeps what it received.
        val store = TestServer.start().javaClass.getDeclaredField("store").apply { isAccessible = true }.get(TestServer.start())
        @Suppress("UNCHECKED_CAST")
        val received = store.javaClass.getDeclaredField("feedback").apply { isAccessible = true }.get(store) as List<Any>
        val last = received.last().toString()
        assertTrue(last, last.contains("\"content\":\"单词发音偶尔加载很慢\""))
        assertTrue(last, !last.contains("\"category\":\"feature\"") && last.contains("\"category\":"))
    }

    @Test
    fun aboutShowsThePlatformInfoAndItsTexts() {
        signIn("linxm", "Smart2025!")
        val activity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        // Robolectric's package manager has no launcher icon of its own to hand out.
        shadowOf(activity.packageManager).setApplicationIcon(activity.packageName, ColorDrawable(0xFF4F6AF0.toInt()))
        AboutPlatformDialog().show(activity.supportFragmentManager, "AboutPlatformDialog")
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("AboutPlatformDialog") as AboutPlatformDialog
        val name = dialog.requireView().findViewById<TextView>(R.id.tvPlatName)
        waitUntil { name.text.toString() == "SmartDict" }
        val rows = dialog.requireView().findViewById<LinearLayout>(R.id.platDetailsContainer)
        rows.getChildAt(0).performClick()
        val agreement = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(agreement.findViewById<TextView>(android.R.id.message)!!.text.startsWith("欢迎使用 SmartDict"))
    }

    @Test
    fun debugScreenShowsDiagnosticsAndCopiesThem() {
        signIn("linxm", "Smart2025!")
        val activity = Robolectric.buildActivity(DebugActivity::class.java).setup().get()
        val text = activity.findViewById<TextView>(R.id.tv_content).text.toString()
        assertTrue(text, text.contains("1001"))
        activity.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_copy, 0)
        val clip = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(text, clip.getItemAt(0).text.toString())
    }
}
