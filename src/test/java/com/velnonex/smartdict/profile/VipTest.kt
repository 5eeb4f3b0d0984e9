/*
 * Checks how the VIP status and purchase appear on the profile screen, using the test server. Each
 * test signs in a seeded account with a password and runs the bootstrap. It then reads the status
 * through IVipService and through the profile screen's first menu row, its badge and the plan
 * sheet. To reach states the seed lacks, helpers reach by reflection into the test server's
 * in-memory store and seed JSON. Each such change is undone in a finally block so later tests see
 * the seeded data. Pay history is covered for a filled list, an empty list and a refused request.
 */
package com.velnonex.smartdict.profile

import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.gson.JsonObject
import com.velnonex.smartdict.R
import com.velnonex.smartdict.TestServer
import com.velnonex.smartdict.account.AuthRepository
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.baselib.util.ClientContext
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
import org.robolectric.shadows.ShadowToast
import com.velnonex.smartdict.account.AccountTestSupport
import com.velnonex.smartdict.account.AccountTestSupport.waitUntil

@RunWith(RobolectricTestRunner::class)
class VipTest {

    /**
     * The session is stored before the bootstrap, the same order as in the other account tests, so
     * registered services start signed in.
     */
    private fun signIn(account: String, password: String) {
        TestServer.start()
        val dto = runBlocking { AuthRepository.passwordLogin(account, password) }.getOrThrow()
        AccountTestSupport.storeSession(dto)
        AppBootstrapRegistry.initialize(RuntimeEnvironment.getApplication())
    }

    /** The replacement server's in-memory state (test-side only). */
    private fun store(): Any = TestServer.start().javaClass.getDeclaredField("store").apply { isAccessible = true }.get(TestServer.start())

    /**
     * Reaches the running server through TestServer.start(); edits to this JSON show up in later
     * server answers, which is how the purchase test toggles a platform switch.
     */
    private fun seed(): JsonObject = store().javaClass.getDeclaredField("seed").apply { isAccessible = true }.get(store()) as JsonObject

    /**
     * The suspend fetch is run blocking on the service the bootstrap registered.
     */
    private fun vipStatus() = runBlocking { ServiceManager.getService(IVipService::class.java)!!.fetchVipStatus() }

    /**
     * The profile loads asynchronously; the user id text appearing means the profile data has
     * arrived.
     */
    private fun openProfile(idText: String): ProfileActivity {
        val activity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        waitUntil { activity.findViewById<TextView>(R.id.profileUserIdValue).text.toString() == idText }
        return activity
    }

    /**
     * The VIP entry is the first child of the menu container.
     */
    private fun vipRow(activity: ProfileActivity): View = activity.findViewById<LinearLayout>(R.id.menuContainer).getChildAt(0)

    @Test
    fun userWithoutVipHasNoVipStatusRowTextOrRing() {
        signIn("linxm", "Smart2025!")
        // A non-member: level 0, not active, no skip flag.
        assertEquals(VipStatus(0, vipActive = false, skipVipCheck = false), vipStatus())

        val activity = openProfile("ID: 30001-1001")
        val row = vipRow(activity)
        assertEquals("开通会员", row.findViewById<TextView>(R.id.tvMenuTitle).text.toString())
        assertEquals(View.GONE, row.findViewById<View>(R.id.tvMenuSubtitle).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvVipBadge).visibility)
    }

    @Test
    fun permanentSvipShowsItsRingRowAndCurrentPlan() {
        signIn("zhouyi", "Study2025!")
        // Test-side only: the seeded user is made a permanent SVIP on the server, and put back afterwards.
        val users = store().javaClass.getDeclaredField("users").apply { isAccessible = true }.get(store()) as Map<*, *>
        val user = users[1002]!!
        // Level 4 makes the status active and the row show the permanent plan; the finally block
        // sets it back to 0.
        val level = user.javaClass.getDeclaredField("vipLevel").apply { isAccessible = true }
        level.setInt(user, 4)
        try {
            assertEquals(VipStatus(4, vipActive = true, skipVipCheck = false), vipStatus())
            val activity = openProfile("ID: 30001-1002")
            // The row title switches once the member status arrives, so the wait comes before
            // reading the subtitle and badge.
            waitUntil { vipRow(activity).findViewById<TextView>(R.id.tvMenuTitle).text.toString() == "查看会员" }
            assertEquals("永久 SVIP", vipRow(activity).findViewById<TextView>(R.id.tvMenuSubtitle).text.toString())
            val badge = activity.findViewById<TextView>(R.id.tvVipBadge)
            assertEquals(View.VISIBLE, badge.visibility)
            assertEquals("SVIP", badge.text.toString())

            vipRow(activity).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // The idle pass commits the sheet transaction so it can be found under the tag "vip".
            val sheet = activity.supportFragmentManager.findFragmentByTag("vip") as VipBottomSheet
            val plans = sheet.requireView().findViewById<RecyclerView>(R.id.rvPlans)
            // For this member the sheet lists a single plan, and its buy button is disabled with
            // the current-plan label.
            waitUntil { plans.childCount == 1 }
            val buy = plans.getChildAt(0).findViewById<MaterialButton>(R.id.btnBuyPlan)
            assertEquals("当前方案", buy.text.toString())
            assertFalse(buy.isEnabled)
        } finally {
            level.setInt(user, 0)
        }
    }

    @Test
    fun buyingAPlanGrantsNothing() {
        signIn("linxm", "Smart2025!")
        val activity = openProfile("ID: 30001-1001")
        vipRow(activity).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = activity.supportFragmentManager.findFragmentByTag("vip") as VipBottomSheet
        assertEquals("开通会员", sheet.requireView().findViewById<TextView>(R.id.tvVipTitle).text.toString())
        val plans = sheet.requireView().findViewById<RecyclerView>(R.id.rvPlans)
        // A non-member sees four plans; childCount > 0 also waits for the first row to be laid out
        // before it is read.
        waitUntil { plans.adapter?.itemCount == 4 && plans.childCount > 0 }
        val buy = plans.getChildAt(0).findViewById<MaterialButton>(R.id.btnBuyPlan)
        assertEquals("购买", buy.text.toString())

        // The seeded platform has mini-program pay off: the offline hint.
        buy.performClick()
        // With mini-program pay switched off in the seed, a click only shows the offline hint.
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.wechat_mp_offline_hint) }

        // With it on, the WeChat app is missing under Robolectric: the user is told so.
        val info = seed().getAsJsonObject("platformInfo")
        // With the switch on, the click gets further but finds no WeChat app under Robolectric;
        // the finally block restores the seed value.
        info.addProperty("androidMiniProgramPayEnabled", true)
        try {
            buy.performClick()
            waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.wx_not_installed) }
        } finally {
            info.addProperty("androidMiniProgramPayEnabled", false)
        }
        // Neither attempt changed the server status.
        assertEquals(VipStatus(0, vipActive = false, skipVipCheck = false), vipStatus())

        // With purchase blocked only the toast shows, no sheet.
        sheet.dismissNow()
        // A client-side flag: with it set, showVipPurchase shows only a toast and adds no sheet.
        // It is reset in the finally block so other tests can buy.
        ClientContext.setBlockVipPurchase(true)
        try {
            VipServiceImpl.showVipPurchase(activity, 0, null)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("App会员暂不支持购买", ShadowToast.getTextOfLatestToast())
            assertNull(activity.supportFragmentManager.findFragmentByTag("vip"))
        } finally {
            ClientContext.setBlockVipPurchase(false)
        }
    }

    @Test
    fun payHistoryListsTheUsersOrders() {
        signIn("linxm", "Smart2025!")
        // This account has two orders: the first row is a pending monthly plan, the second a
        // closed permanent one.
        val activity = Robolectric.buildActivity(PayHistoryActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        waitUntil { list.childCount == 2 }
        fun text(row: Int, id: Int) = list.getChildAt(row).findViewById<TextView>(id).text.toString()
        assertEquals("VIP 月卡", text(0, R.id.tvTitle))
        assertEquals("待支付", text(0, R.id.tvStatus))
        assertEquals("¥2.99", text(0, R.id.tvAmount))
        // The text is the assertion message so a failure prints it; the order number follows a
        // fixed prefix, and the time is shown as yyyy-MM-dd HH:mm.
        assertTrue(text(0, R.id.tvOrderNo), text(0, R.id.tvOrderNo).matches(Regex("单号 \\S+")))
        assertTrue(text(0, R.id.tvTime), text(0, R.id.tvTime).matches(Regex("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}")))
        assertEquals("永久 VIP", text(1, R.id.tvTitle))
        assertEquals("已关闭", text(1, R.id.tvStatus))
        assertEquals("¥19.99", text(1, R.id.tvAmount))
    }

    @Test
    fun payHistoryShowsEmptyAndErrorStates() {
        signIn("zhouyi", "Study2025!")
        // This account has no orders, so the empty state text is shown instead of rows.
        val empty = Robolectric.buildActivity(PayHistoryActivity::class.java).setup().get()
        val state = empty.findViewById<TextView>(R.id.state)
        waitUntil { state.visibility == View.VISIBLE }
        assertEquals("暂无购买记录", state.text.toString())

        // Signed out, the server refuses the list.
        PropertyStorage.putString("token", "")
        val failed = Robolectric.buildActivity(PayHistoryActivity::class.java).setup().get()
        waitUntil { failed.findViewById<View>(R.id.panel_error).visibility == View.VISIBLE }
        assertEquals("购买记录加载失败", failed.findViewById<TextView>(R.id.tv_error).text.toString())
    }
}
