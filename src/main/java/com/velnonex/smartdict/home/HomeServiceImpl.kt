/*
 * Implements the home service: it creates the home fragment and removes one buddy from the cached
 * home dashboard of the current user id.
 */
package com.velnonex.smartdict.home

import com.velnonex.smartdict.account.IUserService
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.network.cache.HomeDashboardCachePayload
import com.velnonex.smartdict.storage.PageCacheStore
import com.velnonex.smartdict.storage.TabCacheKeys

object HomeServiceImpl : IHomeService {
    /**
     * Each call returns a new fragment instance.
     */
    override fun createHomeFragment(): HomeFragment = HomeFragment()

    override fun removeBuddyFromCache(buddyId: Int) {
        val uid = ServiceManager.getService(IUserService::class.java)?.userId ?: 0
        // A missing user service yields id 0, so the call does nothing. An id of 0 or less or a
        // missing cache entry also returns early.
        if (uid <= 0 || buddyId <= 0) return
        val key = TabCacheKeys.homeDashboardKey(uid)
        val payload = PageCacheStore.loadJson(HomeDashboardCachePayload::class.java, key) ?: return
        // Every entry with a matching id is dropped, so duplicates are removed together.
        val filtered = payload.buddies.filter { it.id != buddyId }
        // Nothing was removed, so the cache is not rewritten and cachedAt keeps its old value.
        if (filtered.size == payload.buddies.size) return
        // The payload is saved under the same key with cachedAt set to the current time.
        PageCacheStore.saveJson(
            payload.copy(buddies = filtered, cachedAt = System.currentTimeMillis()),
            key
        )
    }
}
