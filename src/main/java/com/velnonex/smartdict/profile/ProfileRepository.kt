/*
 * Builds the profile page from the network, caches it per user and falls back to that cache or
 * preview mock data. The current profile and the home summary are fetched one after the other, and
 * the avatar URL is signed through CosSigner. A successful page is written to PageCacheStore under
 * the user's profile key together with the caller's notifyDot, and loadCachedPage reads the same
 * payload back. The lazily created APIs and appId are shared by all calls; updateProfile signs the
 * returned avatar the same way.
 */
package com.velnonex.smartdict.profile

import com.velnonex.smartdict.baselib.UiPreviewConfig
import com.velnonex.smartdict.baselib.util.ClientContext
import com.velnonex.smartdict.network.CosSigner
import com.velnonex.smartdict.network.NetworkModule
import com.velnonex.smartdict.network.api.SmartDictWordRecordApi
import com.velnonex.smartdict.network.api.SmartUserProfileApi
import com.velnonex.smartdict.network.cache.ProfilePageCachePayload
import com.velnonex.smartdict.network.model.HomeSummaryDto
import com.velnonex.smartdict.network.model.UpdateProfileReq
import com.velnonex.smartdict.network.model.UserProfileDto
import com.velnonex.smartdict.storage.PageCacheStore
import com.velnonex.smartdict.storage.TabCacheKeys
import kotlin.coroutines.cancellation.CancellationException

object ProfileRepository {

    /**
     * Both APIs are created on first use, so NetworkModule is not touched until a request needs
     * it.
     */
    private val profileApi by lazy { NetworkModule.create(SmartUserProfileApi::class.java) }
    private val wordRecordApi by lazy { NetworkModule.create(SmartDictWordRecordApi::class.java) }
    /**
     * Evaluated once when the object initializes and sent with each profile API call; homeSummary
     * does not take it.
     */
    private val appId = ClientContext.APP_ID.toInt()

    /**
     * Non-positive ids return null without reading the cache. A cached signed avatar URL becomes
     * null when CosSigner.isSignValid rejects it, so an invalid URL is never handed out.
     */
    fun loadCachedPage(userId: Int): ProfilePageData? {
        if (userId <= 0) return null
        PageCacheStore.loadJson(ProfilePageCachePayload::class.java, TabCacheKeys.profilePageKey(userId))?.let {
            // The stored notifyDot is restored as saved, unlike loadPage, which applies the
            // caller's flag.
            return ProfilePageData(
                it.profile,
                it.summary,
                it.avatarSignedUrl.takeIf { url -> CosSigner.isSignValid(url) },
                it.notifyDot,
            )
        }
        return null
    }

    private suspend fun fetchPageFromNetwork(): ProfilePageData? {
        // Any failure other than cancellation yields null
        return try {
            // A failed profile response discards the whole page, while a failed summary on the
            // next line only leaves summary null.
            val profile = profileApi.getCurrentProfile(appId).takeIf { it.isSuccess }?.data ?: return null
            val summary = wordRecordApi.homeSummary().takeIf { it.isSuccess }?.data
            val signedAvatar = CosSigner.sign(profile.avatarUrl)
            ProfilePageData(profile, summary, signedAvatar)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
    }

    suspend fun loadPage(userId: Int, notifyDot: Boolean): ProfilePageData? {
        val network = fetchPageFromNetwork()
        // With a non-positive userId even a successful fetch is not returned; control falls to
        // loadCachedPage, which yields null for such ids, then to the mock branch.
        if (network != null && userId > 0) {
            PageCacheStore.saveJson(
                ProfilePageCachePayload(
                    network.profile,
                    network.summary,
                    network.avatarSignedUrl.orEmpty(),
                    notifyDot,
                    System.currentTimeMillis(),
                ),
                TabCacheKeys.profilePageKey(userId),
            )
            // The same notifyDot that was written to the cache is applied to the returned copy.
            return ProfilePageData.withNotifyDot(network, notifyDot)
        }

        // Order of sources: fresh network data, then the per-user cache, then preview mock data,
        // then null.
        loadCachedPage(userId)?.let { return it }

        // Mock data is served only when UiPreviewConfig allows it, and it never has a signed
        // avatar.
        if (UiPreviewConfig.shouldUseMock()) {
            return ProfilePageData(
                UserProfileDto(
                    userId = 44,
                    appId = 30001,
                    nickName = "李小华",
                    streakDays = 15,
                    totalWordsLearned = 1247,
                    correctRate = 0.92,
                ),
                HomeSummaryDto(streakDays = 15, totalWordsLearned = 1247),
                null,
            )
        }
        return null
    }

    suspend fun updateProfile(nickName: String, avatarUrl: String): Pair<UserProfileDto, String?>? {
        // Any failure other than cancellation yields null
        return try {
            val p = profileApi.updateProfile(appId, UpdateProfileReq(nickName, avatarUrl)).takeIf { it.isSuccess }?.data
                ?: return null
            val signed = CosSigner.sign(p.avatarUrl)
            p to signed
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
    }
}
