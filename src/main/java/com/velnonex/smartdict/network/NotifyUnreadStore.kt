/*
 * Callers read the count with getCachedCount, may overwrite it with setCachedCount, and call
 * refresh to sync with the server; both fields are volatile so other threads see their latest
 * values.
 */
package com.velnonex.smartdict.network

import com.velnonex.smartdict.ServiceFactory
import com.velnonex.smartdict.baselib.util.suspendRunCatching
import com.velnonex.smartdict.network.api.SmartDictNotificationApi

/**
 * 未读通知数：内存缓存 + 按需从服务端刷新。
 * 非强制刷新在上次成功拉取后 [REFRESH_INTERVAL_MS] 内直接返回缓存值；请求失败时保留缓存值。
 */
object NotifyUnreadStore {

    private const val REFRESH_INTERVAL_MS = 30_000L

    private val api: SmartDictNotificationApi by lazy { ServiceFactory.create(SmartDictNotificationApi::class.java) }

    @Volatile
    private var cachedCount = 0

    @Volatile
    private var lastFetchMs = 0L

    fun getCachedCount(): Int = cachedCount

    fun setCachedCount(count: Int) {
        cachedCount = count
    }

    suspend fun refresh(force: Boolean): Int {
        // lastFetchMs starts at 0, so the first call fetches; after a success at time t,
        // non-forced calls before t+30000 ms get the cache.
        if (!force && System.currentTimeMillis() - lastFetchMs < REFRESH_INTERVAL_MS) return cachedCount
        val resp = suspendRunCatching { api.unreadCount() }.getOrNull()
        // Only success moves lastFetchMs, so a failure is retried next call.
        if (resp != null && resp.isSuccess) {
            cachedCount = resp.data?.count ?: 0
            lastFetchMs = System.currentTimeMillis()
        }
        return cachedCount
    }
}
