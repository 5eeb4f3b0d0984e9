/*
 * Runs after a profile update. It patches the current user's stored profile page cache, then
 * redraws the activity from that cache so the screen and the cache show the same data.
 */
package com.velnonex.smartdict.profile

import com.velnonex.smartdict.account.IUserService
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.network.cache.ProfilePageCachePayload
import com.velnonex.smartdict.network.model.UserProfileDto
import com.velnonex.smartdict.storage.PageCacheStore
import com.velnonex.smartdict.storage.TabCacheKeys

// 资料更新后同步页面缓存，并用缓存数据刷新页面
internal class ProfileCacheWriter(

    private val activity: ProfileActivity
) : (UserProfileDto, String?) -> Unit {
    override fun invoke(profile: UserProfileDto, signedUrl: String?) {
        // If the user service is missing, uid is 0, which skips the cache write; the cache read
        // below still runs with that uid.
        val uid = ServiceManager.getService(IUserService::class.java)?.userId ?: 0
        // 只在已有缓存时更新缓存里的资料
        if (uid > 0) {
            val key = TabCacheKeys.profilePageKey(uid)
            val existing = PageCacheStore.loadJson(ProfilePageCachePayload::class.java, key)
            if (existing != null) PageCacheStore.saveJson(
                existing.copy(
                    profile = profile,
                    avatarSignedUrl = signedUrl.orEmpty(),
                    notifyDot = false,
                    cachedAt = System.currentTimeMillis()
                ), key
            )
        }
        // If no cached page comes back, this returns without binding and leaves the current UI as
        // it is.
        activity.bindData(
            ProfileRepository.loadCachedPage(uid) ?: return
        )
    }
}
