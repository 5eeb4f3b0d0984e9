/*
 * Runs buddy flows between two users registered on the replacement server: sharing an invite link
 * and claiming it as the other user, a link opened while logged out being kept and claimed after
 * login, cancelling a pending sent invite by long press, the detail sheet's subscribe switch and
 * remove action, and a buddy push leading to the peer's detail. Only one session is stored at a
 * time: use writes token, expiry and user id into PropertyStorage, and screens and API calls then
 * act as that user. Direct API calls through ServiceFactory are the ground truth each UI step is
 * checked against. Asynchronous UI is polled with waitUntil, and dialogs or fragments wait on an
 * idle main looper.
 */
package com.velnonex.smartdict.buddy

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.materialswitch.MaterialSwitch
import com.velnonex.smartdict.MainActivity
import com.velnonex.smartdict.R
import com.velnonex.smartdict.ServiceFactory
import com.velnonex.smartdict.SmartDictApplication
import com.velnonex.smartdict.TestServer
import com.velnonex.smartdict.account.AuthRepository
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.network.api.SmartDictBuddyRecordApi
import com.velnonex.smartdict.network.model.BuddyInviteFromShareReq
import com.velnonex.smartdict.network.model.LoginResponseDto
import com.velnonex.smartdict.storage.PropertyStorage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import com.velnonex.smartdict.account.AccountTestSupport.waitUntil

/** Two users on the replacement server: invite link, answer, cancel, and the detail sheet. */
@RunWith(RobolectricTestRunner::class)
@Config(application = SmartDictApplication::class)
class BuddyFlowTest {

    /**
     * A getter, so a new API object is created on each use.
     */
    private val api get() = ServiceFactory.create(SmartDictBuddyRecordApi::class.java)

    /**
     * The nanoTime suffix gives every login a distinct code, so each call registers a different
     * user; the server is started before the first login.
     */
    private fun newUser(tag: String): LoginResponseDto {
        TestServer.start()
        return runBlocking { AuthRepository.weixinAppLogin("buddy-$tag-${System.nanoTime()}") }.getOrThrow()
    }

    /** Stores the session as the login screen does. */
    private fun use(user: LoginResponseDto) {
        // putLong and putInt take the value first and the key second.
        PropertyStorage.putString("token", user.token)
        PropertyStorage.putLong(user.expiresAt, "token_expired")
        PropertyStorage.putInt(user.user!!.id, "user_id")
    }

    private fun openPage(intent: Intent): BuddyActivity =
        Robolectric.buildActivity(BuddyActivity::class.java, intent).setup().get()

    /**
     * The tab extra picks which list the page opens on, "sent" or "received".
     */
    private fun pageIntent(tab: String) =
        Intent(RuntimeEnvironment.getApplication(), BuddyActivity::class.java).putExtra("tab", tab)

    /** The invite row whose peer name is [name], if the list shows one. */
    private fun row(page: BuddyActivity, name: String): View? {
        // Only attached children are searched, so this returns null both for a removed row and for
        // one not laid out.
        val list = page.findViewById<RecyclerView>(R.id.list)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.tvPeerName)?.text?.toString() == name }
    }

    private fun badge(page: BuddyActivity): TextView = page.findViewById(R.id.tabBadge)

    @Test
    fun inviteLinkOpenedByB_isClaimedOnReceivedTab_acceptMakesBothBuddies() {
        val a = newUser("a")
        val b = newUser("b")
        // A shares the page's invite link; without WeChat it goes out through the text chooser.
        use(a)
        val aPage = openPage(pageIntent("sent"))
        // The page shows A's own name once its profile has loaded, and sharing waits for that.
        waitUntil { aPage.findViewById<TextView>(R.id.tvMeName).text.toString() == a.user!!.nickName }
        aPage.findViewById<View>(R.id.btnShare).performClick()
        var chooser: Intent? = null
        // The share starts a chooser later, so the start queue is polled and the first intent
        // found is kept.
        waitUntil { shadowOf(aPage).nextStartedActivity?.also { chooser = it } != null }
        // The chooser wraps the real share intent in EXTRA_INTENT, and its text holds the link.
        val text = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        val link = Uri.parse(Regex("https://\\S+").find(text)!!.value)
        // The link must point at the received tab and carry A's id as the inviter.
        assertEquals("https://share-cn.example/buddies?tab=received&inviterUserId=${a.user!!.id}", link.toString())

        use(b)
        // B opens the link through MainActivity, which must route it to BuddyActivity on the
        // received tab.
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup().get()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(BuddyActivity::class.java.name, next.component!!.className)
        assertEquals("received", next.getStringExtra("tab"))

        val page = openPage(next)
        // The claim and the list load run side by side: the row may show before the claim's toast.
        waitUntil { row(page, a.user!!.nickName) != null && ShadowToast.getTextOfLatestToast() != null }
        assertEquals(page.getString(R.string.buddy_link_bound), ShadowToast.getTextOfLatestToast())
        // One pending invite shows as badge "1", and the stored pending inviter is cleared to 0
        // once claimed.
        assertEquals("1", badge(page).text.toString())
        assertEquals(0, PropertyStorage.getInt("buddy_pending_inviter_user_id"))

        // Accepting moves the invite out of received, so the badge hides and the row disappears.
        row(page, a.user!!.nickName)!!.findViewById<View>(R.id.btnAccept).performClick()
        waitUntil { badge(page).visibility == View.GONE && row(page, a.user!!.nickName) == null }

        // The same record must appear for both users, running from A to B, with matching ids.
        val bSees = runBlocking { api.listBuddies(1, 50).data!!.list }
        use(a)
        val aSees = runBlocking { api.listBuddies(1, 50).data!!.list }
        assertEquals(listOf(a.user!!.id to b.user!!.id), bSees.map { it.fromUserId to it.toUserId })
        assertEquals(bSees.map { it.id }, aSees.map { it.id })
    }

    @Test
    fun linkOpenedLoggedOut_asksToLogIn_andTheInviteIsClaimedAfterLogin() {
        val a = newUser("a")
        val b = newUser("b")
        // Logging out first means the link has no session to claim with.
        ServiceManager.getService(com.velnonex.smartdict.account.IUserService::class.java)!!.logout()
        val link = Uri.parse("smartdict://buddies?inviterUserId=${a.user!!.id}")
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup().get()
        // Logged out, the app asks for login and keeps A's id as the pending inviter.
        assertEquals(main.getString(R.string.buddy_invite_login_first), ShadowToast.getTextOfLatestToast())
        assertEquals(a.user!!.id, PropertyStorage.getInt("buddy_pending_inviter_user_id"))

        // Once B's session is stored, the page comes to show A's row even though it opens on the
        // sent tab, and the server has one received invite.
        use(b)
        val page = openPage(pageIntent("sent"))
        waitUntil { row(page, a.user!!.nickName) != null }
        assertEquals(1, runBlocking { api.listReceived(1, 50).data!!.list.size })
    }

    @Test
    fun longPressCancelsOnlyAPendingSentInvite() {
        val a = newUser("a")
        val b = newUser("b")
        use(b)
        // Called as B with A's id, this makes a record from A to B, so A sees it on the sent tab
        // as pending.
        runBlocking { api.inviteFromShare(BuddyInviteFromShareReq(a.user!!.id)) }
        use(a)
        val page = openPage(pageIntent("sent"))
        waitUntil { row(page, b.user!!.nickName) != null }
        assertEquals(page.getString(R.string.buddy_status_pending), row(page, b.user!!.nickName)!!.findViewById<TextView>(R.id.tvStatus).text)

        // performLongClick returns true only when the long press is handled, here by cancelling
        // the pending invite.
        assertTrue(row(page, b.user!!.nickName)!!.performLongClick())
        waitUntil {
            row(page, b.user!!.nickName)?.findViewById<TextView>(R.id.tvStatus)?.text == page.getString(R.string.buddy_status_declined)
        }
        // The server now holds status 3 for the invite, which the row shows as declined.
        assertEquals(listOf(3), runBlocking { api.listSent(1, 50).data!!.list.map { it.status } })
        // No longer pending: the long press is not taken and nothing is sent.
        assertFalse(row(page, b.user!!.nickName)!!.performLongClick())
    }

    /** A and B as buddies (B accepted A's link), B signed in, and B's detail sheet for the record, loaded. */
    private fun openSheet(a: LoginResponseDto, b: LoginResponseDto, removed: (Int) -> Unit = {}): Pair<Int, BuddyDetailBottomSheet> {
        use(b)
        // B claims A's invite and accepts it, so the two are buddies before the sheet opens.
        val record = runBlocking { api.inviteFromShare(BuddyInviteFromShareReq(a.user!!.id)).data!! }
        runBlocking { api.acceptInvite(com.velnonex.smartdict.network.model.BuddyActionReq(record.id)) }
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).also {
            it.get().setTheme(com.google.android.material.R.style.Theme_Material3_Light_NoActionBar)
        }.setup().get()
        // The host listens for the sheet's removal result and hands the record id to removed.
        host.supportFragmentManager.setFragmentResultListener(BuddyEvents.RESULT_BUDDY_REMOVED, host) { _, bundle ->
            removed(bundle.getInt(BuddyEvents.ARG_RECORD_ID))
        }
        // The 3 passed here is what the sheet shows as tvMyDays.
        ServiceManager.getService(IBuddyService::class.java)!!.showBuddyDetail(host, record.id, 3, null)
        // Idling the main looper runs the pending fragment transaction, so the sheet can be found
        // by its tag.
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = host.supportFragmentManager.findFragmentByTag("buddy_detail") as BuddyDetailBottomSheet
        // The sheet loads the record from the server; its full name field shows A's nickname once
        // loaded.
        waitUntil { sheet.view?.findViewById<TextView>(R.id.tvNameFull)?.text?.toString() == a.user!!.nickName }
        return record.id to sheet
    }

    @Test
    fun detailSheet_subscribeReachesServer_removeAfterConfirmDropsTheBuddy() {
        val a = newUser("a")
        val b = newUser("b")
        var removed = 0
        val (recordId, sheet) = openSheet(a, b) { removed = it }
        val root = sheet.requireView()
        // The ID row is a fixed prefix followed by A's user id.
        assertEquals("ID: 30001-${a.user!!.id}", root.findViewById<TextView>(R.id.tvBuddyId).text.toString())
        assertEquals("3", root.findViewById<TextView>(R.id.tvMyDays).text.toString())

        val switch = root.findViewById<MaterialSwitch>(R.id.switchSubscribe)
        assertFalse(switch.isChecked)
        switch.performClick()
        // The switch only sends the change; the server is polled until it reports the
        // subscription.
        waitUntil { runBlocking { api.getDetail(recordId).data!!.subscribedByTo } }
        assertTrue(switch.isChecked)

        root.findViewById<View>(R.id.tvRemoveBuddy).performClick()
        // Idling shows the confirmation dialog without running the removal.
        shadowOf(Looper.getMainLooper()).idle()
        // Nothing is removed before the confirmation.
        assertEquals(1, runBlocking { api.listBuddies(1, 50).data!!.list.size })
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("解除学习搭子", shadowOf(confirm).title.toString())
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming removes the buddy on the server, sends the record id to the host's listener
        // and dismisses the sheet.
        waitUntil { removed == recordId }
        assertEquals(0, runBlocking { api.listBuddies(1, 50).data!!.list.size })
        assertFalse(sheet.isAdded)
    }

    @Test
    fun failedSubscribeToggle_revertsOnce_withoutSendingAgain() {
        val a = newUser("a")
        val b = newUser("b")
        val (recordId, sheet) = openSheet(a, b)
        // The record is gone on the server, so the toggle fails.
        runBlocking { api.removeBuddy(com.velnonex.smartdict.network.model.BuddyActionReq(recordId)) }
        val switch = sheet.requireView().findViewById<MaterialSwitch>(R.id.switchSubscribe)
        switch.performClick()
        // The switch flips at once, before the request returns, and goes back off when it fails.
        assertTrue(switch.isChecked)
        waitUntil { !switch.isChecked }
        // A revert that fired the listener would send another toggle, fail again and flip back.
        val end = System.currentTimeMillis() + 500
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
            assertFalse(switch.isChecked)
        }
    }

    @Test
    fun buddyPush_relaunchesWithThePeer_andOpensTheirDetailOnceTheRecordLinksUs() {
        val a = newUser("a")
        val b = newUser("b")
        use(b)
        val record = runBlocking { api.inviteFromShare(BuddyInviteFromShareReq(a.user!!.id)).data!! }
        runBlocking { api.acceptInvite(com.velnonex.smartdict.network.model.BuddyActionReq(record.id)) }
        val app = RuntimeEnvironment.getApplication()
        // With A's id, the service relaunches the app with a buddies link naming A as buddyUserId
        // and stores A as the pending push peer.
        ServiceManager.getService(IBuddyService::class.java)!!.launchInviteLink(a.user!!.id, app)
        val relaunch = shadowOf(app).nextStartedActivity
        assertEquals("smartdict://buddies?buddyUserId=${a.user!!.id}", relaunch.dataString)
        assertEquals(a.user!!.id, PropertyStorage.getInt("buddy_pending_push_peer_user_id"))

        val host = Robolectric.buildActivity(AppCompatActivity::class.java).also {
            it.get().setTheme(com.google.android.material.R.style.Theme_Material3_Light_NoActionBar)
        }.setup().get()
        // The buddy list from the server is given to showPendingPeerDetail, which opens the sheet
        // for the record linking the stored peer.
        val buddies = runBlocking { api.listBuddies(1, 8).data!!.list }
        BuddyServiceImpl.showPendingPeerDetail(host, buddies, 3, true)
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = host.supportFragmentManager.findFragmentByTag("buddy_detail") as BuddyDetailBottomSheet
        // The sheet is opened for the buddy record, and the stored pending peer is cleared to 0
        // once shown.
        assertEquals(record.id, sheet.requireArguments().getInt("id"))
        assertEquals(0, PropertyStorage.getInt("buddy_pending_push_peer_user_id"))
    }
}
