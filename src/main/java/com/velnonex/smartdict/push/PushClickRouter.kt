/*
 * Turns a tapped push message into an activity start. route tries the article case first, then the
 * buddy case, and returns whether it started anything. launchWithDeepLink is the fallback that
 * opens the app's launcher activity, optionally with a deep link.
 */
package com.velnonex.smartdict.push

import android.content.Context
import com.umeng.message.entity.UMessage
import com.velnonex.smartdict.MainActivity
import com.velnonex.smartdict.account.IUserService
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.buddy.BuddyInviteDeepLink
import com.velnonex.smartdict.buddy.IBuddyService
import com.velnonex.smartdict.knowledge.ArticlePushDeepLink

object PushClickRouter {

    fun launchWithDeepLink(context: Context, deepLink: String?) {
        // If the package has no launcher intent, nothing is started.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        val link = deepLink?.takeIf { it.isNotBlank() }
        if (link != null) {
            launch.data = android.net.Uri.parse(link)
        }
        // NEW_TASK lets callers pass a non-activity context; CLEAR_TOP closes activities above an
        // existing instance of the target.
        launch.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP)
        context.startActivity(launch)
    }

    fun route(context: Context, message: UMessage?): Boolean {
        if (ArticlePushNotifier.isArticleFeaturedPush(message)) {
            val articleId = ArticlePushDeepLink.parseArticleIdFromMap(message?.extra)
            // An article push without a positive id, or with no user logged in, is not opened
            // here. It falls through to the buddy check and otherwise returns false.
            val loggedIn = articleId > 0 &&
                ServiceManager.getService(IUserService::class.java)?.isLoggedIn == true
            if (loggedIn) {
                context.startActivity(
                    android.content.Intent(context, MainActivity::class.java).apply {
                        data = ArticlePushDeepLink.buildDeepLink(articleId)
                        addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    }
                )
                return true
            }
        }
        if (BuddyPushNotifier.isBuddyPush(message)) {
            val buddyUserId = BuddyPushNotifier.getBuddyUserId(message)
            val buddyService = ServiceManager.getService(IBuddyService::class.java)
            // Without a buddy service, the invite deep link is opened through the launcher intent
            // instead; either way the buddy case counts as handled.
            if (buddyService != null) {
                buddyService.launchInviteLink(buddyUserId, context)
            } else {
                launchWithDeepLink(context, BuddyInviteDeepLink.buildInviteUri(buddyUserId).toString())
            }
            return true
        }
        return false
    }
}
