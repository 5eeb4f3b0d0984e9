/*
 * Implements the buddy service as a singleton that opens the buddy activity on a tab, relaunches
 * the app with an invite URI, shows a detail sheet and handles invite deep links. Ids pass between
 * these paths through PropertyStorage: launchInviteLink and handleDeepLink store a pending push
 * peer, and showPendingPeerDetail later matches it against buddy records and clears it.
 */
package com.velnonex.smartdict.buddy

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.velnonex.smartdict.MainActivity
import com.velnonex.smartdict.R
import com.velnonex.smartdict.account.IUserService
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.baselib.util.ToastUtils
import com.velnonex.smartdict.network.model.BuddyRecordDto
import com.velnonex.smartdict.storage.PropertyStorage

object BuddyServiceImpl : IBuddyService {

    override fun openTab(context: Context, tab: String) {
        context.startActivity(
            Intent(context, BuddyActivity::class.java).putExtra("tab", tab)
        )
    }

    /**
     * A positive userId is kept as the pending push peer so that showPendingPeerDetail can open
     * it.
     */
    override fun launchInviteLink(userId: Int, context: Context) {
        if (userId > 0) {
            PropertyStorage.putInt(userId, "buddy_pending_push_peer_user_id")
        }
        // The app's launcher intent is reused with the invite URI as its data. NEW_TASK allows a
        // non-activity context to start it, and CLEAR_TOP clears activities above a running
        // instance. If there is no launcher intent, the sent tab opens instead.
        val pkgLaunch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val intent = if (pkgLaunch != null) {
            pkgLaunch.apply {
                data = BuddyInviteDeepLink.buildInviteUri(userId)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
        } else null
        if (intent != null) {
            context.startActivity(intent)
            return
        }
        openTab(context, "sent")
    }

    override fun showBuddyDetail(activity: FragmentActivity, id: Int, myStudyDays: Int, avatarSignedUrl: String?) {
        val bs = BuddyDetailBottomSheet()
        bs.arguments = Bundle().apply {
            putInt("id", id)
            putInt("my_study_days", myStudyDays)
            putString("avatar_signed_url", avatarSignedUrl)
        }
        bs.show(activity.supportFragmentManager, "buddy_detail")
    }

    /**
     * Returns false only for URIs that are not invite links; every invite link counts as handled,
     * even when nothing opens.
     */
    override fun handleDeepLink(activity: MainActivity, uri: Uri): Boolean {
        if (!BuddyInviteDeepLink.isInviteUri(uri)) {
            return false
        }
        // A link with neither an inviter nor a buddy (the buddy notification's 看搭子) opens the buddies page.
        val ids = listOf(BuddyInviteDeepLink.PARAM_INVITER, BuddyInviteDeepLink.PARAM_INVITER_SNAKE, BuddyInviteDeepLink.PARAM_BUDDY_USER_ID)
        // The takeIf guards only the fallback. With no id parameter, a link carrying tab=x yields
        // Parsed(0, x). If parseInvite returns null while an id parameter is present, target is
        // null and the push-id path below runs.
        val target = BuddyInviteDeepLink.parseInvite(uri) ?: BuddyInviteDeepLink.Parsed(0, uri.getQueryParameter(BuddyInviteDeepLink.PARAM_TAB) ?: BuddyActivity.TAB_SENT)
            .takeIf { ids.none { uri.getQueryParameter(it) != null } }
        if (target != null) {
            if (target.inviterUserId > 0) {
                PropertyStorage.putInt(
                    target.inviterUserId,
                    "buddy_pending_inviter_user_id"
                )
            }
            val userService = ServiceManager.getService(IUserService::class.java)
            // When logged out, only a toast shows, and the inviter id stays stored.
            if (userService?.isLoggedIn == true) {
                openTab(activity, target.tab)
            } else {
                ToastUtils.showToast(activity, activity.getString(R.string.buddy_invite_login_first))
            }
            return true
        }
        // A buddyUserId that is missing, non-numeric or not positive becomes 0 and nothing is
        // stored.
        val fromFcm = uri.getQueryParameter("buddyUserId")
            ?.toIntOrNull()
            ?.takeIf { it > 0 }
            ?: 0
        if (fromFcm > 0) {
            PropertyStorage.putInt(fromFcm, "buddy_pending_push_peer_user_id")
        }
        return true
    }

    /**
     * Needs a positive stored peer id and a user service. On a miss, the id is cleared only when
     * openedFromHomeFlow is true; otherwise it stays stored.
     */
    fun showPendingPeerDetail(context: Context, buddies: List<BuddyRecordDto>, myStudyDays: Int, openedFromHomeFlow: Boolean) {
        val peerId = PropertyStorage.getInt("buddy_pending_push_peer_user_id")
        if (peerId <= 0) return
        val userService = ServiceManager.getService(IUserService::class.java) ?: return
        val myUserId = userService.userId
        // 查找我与待打开对象之间 status 为 1 的好友记录（双向）
        val peer = if (myUserId > 0 && peerId > 0) {
            // Example: with me 5 and peer 9, a status-1 record from 5 to 9 or from 9 to 5 matches,
            // while one from 9 to 7 or with status 0 does not.
            buddies.firstOrNull { dto ->
                if (dto.status != 1) return@firstOrNull false
                when (myUserId) {
                    dto.fromUserId -> dto.toUserId == peerId
                    dto.toUserId -> dto.fromUserId == peerId
                    else -> false
                }
            }
        } else {
            null
        }
        if (peer == null) {
            if (openedFromHomeFlow && PropertyStorage.getInt("buddy_pending_push_peer_user_id") > 0) {
                PropertyStorage.remove("buddy_pending_push_peer_user_id")
            }
            return
        }
        // The id is cleared before the cast below, so a context that is not a FragmentActivity
        // uses up the id without showing anything.
        if (PropertyStorage.getInt("buddy_pending_push_peer_user_id") > 0) {
            PropertyStorage.remove("buddy_pending_push_peer_user_id")
        }
        (context as? FragmentActivity)?.let { fa ->
            showBuddyDetail(fa, peer.id, myStudyDays, null)
        }
    }
}
