package com.velnonex.smartdict.account

import android.content.Context

interface IUserService {
    /** 初始化 */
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
    fun addListener(listener: (Any?) -> Unit)
    /**
     * Counterpart of addListener, with the same listener type.
     */
    fun removeListener(listener: (Any?) -> Unit)
    fun showLogin(activity: LoginActivity)
    /**
     * userInfo is passed as a String.
     */
    fun saveSession(token: String, userInfo: String)
    /** 登出 */
    fun logout()
}
