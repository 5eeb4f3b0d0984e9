package com.velnonex.smartdict.account

import android.app.Activity
import android.content.Context

interface IUserService {
    /** 打开登录页 */
    fun init(context: Context)
    /** 是否已登录 */
    val isLoggedIn: Boolean
    /** 当前用户 ID */
    val userId: Int
    /** 当前昵称 */
    val nickname: String
    /** 头像 URL */
    val avatarUrl: String
    /** 当前 token */
    val token: String
    /** 注册监听 */
    fun addListener(listener: (Boolean) -> Unit)
    /**
     * Counterpart of addListener, with the same listener type.
     */
    fun removeListener(listener: (Boolean) -> Unit)
    fun addStateCallback(listener: (Boolean) -> Unit) = addListener(listener)
    fun removeStateCallback(listener: (Boolean) -> Unit) = removeListener(listener)
    fun currentUserId(): Int = userId
    /** Opens the main screen and finishes the login screen. */
    fun openMainFromLogin(activity: LoginActivity)
    /** Opens the login screen (the same as init, login). */
    fun showLoginDialog(activity: Activity)
    fun login(activity: Activity) = showLoginDialog(activity)
    fun navigateToProfile(context: Context)
    /**
     * Stores the nickname and avatar URL. A blank nickname keeps the stored one.
     */
    fun saveProfile(nickName: String, avatarUrl: String)
    /** 登出 */
    fun logout()
}
