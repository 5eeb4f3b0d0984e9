/*
 * Keeps the signed-in user's session and profile in PropertyStorage and exposes them as
 * read-through properties, so each read sees the latest stored value. Login state comes from the
 * stored token and its expiry. Logout erases those keys, clears the user's page cache, then
 * broadcasts the signed-out state through notifyLoginState to the trackers and to registered
 * listeners.
 */
package com.velnonex.smartdict.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.velnonex.smartdict.baselib.analytics.AnalyticsTracker
import com.velnonex.smartdict.baselib.apm.ApmTracker
import com.velnonex.smartdict.storage.PageCacheStore
import com.velnonex.smartdict.storage.PropertyStorage
import kotlinx.coroutines.runBlocking
import java.util.concurrent.CopyOnWriteArrayList

object UserServiceImpl : IUserService {

    private const val KEY_TOKEN = "token"
    private const val KEY_EXPIRED = "token_expired"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_NICKNAME = "nickname"
    private const val KEY_AVATAR = "avatar_url"

    /**
     * Iteration walks a snapshot, so listeners may be added or removed while notifyLoginState is
     * delivering.
     */
    private val callbacks = CopyOnWriteArrayList<(Boolean) -> Unit>()

    override val nickname: String
        get() = PropertyStorage.getString(KEY_NICKNAME, "")

    override val avatarUrl: String
        get() = PropertyStorage.getString(KEY_AVATAR, "")

    override val token: String
        get() = PropertyStorage.getString(KEY_TOKEN, "")

    override val userId: Int
        get() = PropertyStorage.getInt(KEY_USER_ID)

    /**
     * Needs a non-empty token, and an expiry of 0 means no expiry; for example, an expiry of 1000
     * at a current time of 2000 gives false.
     */
    override val isLoggedIn: Boolean
        get() {
            val t = token
            return t.isNotEmpty() && run {
                val exp = PropertyStorage.getLong(KEY_EXPIRED)
                exp == 0L || exp > System.currentTimeMillis()
            }
        }

    override fun addListener(cb: (Boolean) -> Unit) {
        callbacks.add(cb)
    }

    override fun removeListener(cb: (Boolean) -> Unit) {
        callbacks.remove(cb)
    }

    /**
     * Trackers get user id 0 when signed out. Each listener runs inside runCatching, so a throwing
     * listener is skipped and the rest still run.
     */
    fun notifyLoginState(isLogin: Boolean) {
        val uid = if (isLogin) userId else 0
        ApmTracker.setLoginState(uid, isLogin)
        AnalyticsTracker.setUserId(uid)
        if (!isLogin) {
            ApmTracker.clearKey("active_book_code")
            ApmTracker.clearKey("active_book_name")
        }
        callbacks.forEach {
            runCatching { it(isLogin) }
        }
    }

    override fun logout() {
        // The id is read before the keys are removed, because userId reads storage and would no
        // longer hold it afterwards; runBlocking holds this thread until the cache is cleared,
        // before listeners hear of it.
        val uid = userId
        PropertyStorage.remove(KEY_TOKEN)
        PropertyStorage.remove(KEY_EXPIRED)
        PropertyStorage.remove(KEY_USER_ID)
        PropertyStorage.remove(KEY_NICKNAME)
        PropertyStorage.remove(KEY_AVATAR)
        if (uid > 0) {
            runBlocking { PageCacheStore.clearAllForUser(uid) }
        }
        notifyLoginState(false)
    }

    override fun init(context: Context) {
        AuthRoutes.startLogin(context, null)
    }

    /**
     * A blank nickname keeps the stored one, while the avatar is always overwritten, even with an
     * empty string.
     */
    override fun saveProfile(nickName: String, avatarUrl: String) {
        if (!nickName.isNullOrBlank()) PropertyStorage.putString(KEY_NICKNAME, nickName)
        PropertyStorage.putString(KEY_AVATAR, avatarUrl)
    }

    override fun showLoginDialog(activity: Activity) = init(activity)

    override fun navigateToProfile(context: Context) {
        context.startActivity(Intent().setClassName(context, "com.velnonex.smartdict.profile.ProfileActivity"))
    }

    /**
     * The login activity's own intent is handed to mainIntent, and finish removes the login screen
     * from the back stack.
     */
    override fun openMainFromLogin(context: LoginActivity) {
        context.startActivity(AuthRoutes.mainIntent(context, context.intent))
        context.finish()
    }
}
