/*
 * Gathers a debugging snapshot of the client and returns it in three forms: a JSON string of the
 * client, account and settings map, a JSON string listing local key-value storage, and a sectioned
 * text that joins both with the pronunciation audio cache state. Each call reads fresh from the
 * user service, the page cache, the domain store, the platform-info cache, client context and
 * property storage. Nothing is kept between calls.
 */
package com.velnonex.smartdict.profile

import com.google.gson.Gson
import com.velnonex.smartdict.account.IUserService
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.baselib.util.ClientContext
import com.velnonex.smartdict.network.DomainStore
import com.velnonex.smartdict.network.NetworkModule
import com.velnonex.smartdict.network.PronunciationAudioCache
import com.velnonex.smartdict.network.cache.ProfilePageCachePayload
import com.velnonex.smartdict.storage.PageCacheStore
import com.velnonex.smartdict.storage.PropertyStorage
import com.velnonex.smartdict.storage.TabCacheKeys

/** Collects client state, local storage previews and the audio cache state for debugging. */
object ClientDiagnostics {

    /**
     * One Gson instance serves every serialization in buildDiagnostics; maps come out as JSON
     * objects keyed by their entries.
     */
    private val gson = Gson()

    /**
     * log and extra hold the JSON of the info map and of the storage map; displayText is the
     * readable text that also carries the audio cache section.
     */
    data class Bundle(val log: String, val extra: String, val displayText: String)

    fun buildDiagnostics(): Bundle {
        val loginService = ServiceManager.getService(IUserService::class.java)
        val userId = loginService?.userId ?: 0
        val token = loginService?.token.orEmpty()
        // The cached profile is only looked up for a positive user id, so a missing service
        // (userId 0) leaves the vip entries at level 0 with null expireTime and source.
        val profile = if (userId <= 0) {
            null
        } else {
            PageCacheStore.loadJson(ProfilePageCachePayload::class.java, TabCacheKeys.profilePageKey(userId))?.profile
        }
        val domains = DomainStore.getHosts()
        val provider = DebugExtrasRegistry.provider

        val vipMap = mapOf(
            "level" to (profile?.vipLevel ?: 0),
            "expireTime" to profile?.vipExpireTime,
            "source" to profile?.vipSource,
        )

        val platformInfo = ProfileExtrasRepository.getCachedPlatformInfo(userId)
        // linkedMapOf keeps insertion order, so the JSON fields appear as written; with no cached
        // platform info every platform field is null and platformInfoCached is false.
        val systemConfig = linkedMapOf<String, Any?>(
            "blockVipPurchase" to ClientContext.isBlockVipPurchase(),
            "skipVipCheck" to platformInfo?.skipVipCheck,
            "androidMiniProgramPayEnabled" to platformInfo?.androidMiniProgramPayEnabled,
            "pronEvalForceWebApi" to platformInfo?.pronEvalForceWebApi,
            "miniProgramGhId" to platformInfo?.miniProgramGhId,
            "platformVersion" to platformInfo?.version,
            "platformInfoCached" to (platformInfo != null),
        )

        val info = linkedMapOf<String, Any?>(
            "platform" to ClientContext.PLATFORM,
            "appId" to ClientContext.APP_ID,
            "appVersion" to ClientContext.getAppVersion(),
            "channel" to (if (provider != null) "huawei" else "").ifBlank { "unknown" },
            "deviceId" to ClientContext.deviceId,
            "isp" to ClientContext.isp,
            "apiBaseUrl" to NetworkModule.baseUrl(),
            "domains" to domains,
            "timezone" to ClientContext.cachedTimezone,
            "timezoneOffsetMin" to ClientContext.cachedOffsetEastMin,
            "userId" to userId,
            "token" to token,
            "loggedIn" to (loginService?.isLoggedIn == true),
            "pushToken" to (provider?.debugExtras.orEmpty()),
            "vip" to vipMap,
            "systemConfig" to systemConfig,
            "studyReminder" to mapOf(
                "subscribed" to PropertyStorage.getBoolean("study_reminder_subscribed"),
                "morning" to PropertyStorage.getString("study_reminder_morning", ""),
                "evening" to PropertyStorage.getString("study_reminder_evening", ""),
                "nextWord" to StudyReminderCache.getNextWord(),
                "goalMetToday" to (PropertyStorage.getString("study_reminder_goal_met_date", "") == StudyReminderCache.getTodayDate()),
                "learnedToday" to PropertyStorage.getInt("study_reminder_learned_today"),
                "pendingWordId" to PropertyStorage.getInt("study_reminder_pending_word_id"),
            ),
        )

        // Every stored key is listed, and each value is read as a string; a value longer than 120
        // chars is cut, e.g. 200 chars become the first 120 plus an ellipsis, 121 in all, while an
        // empty read shows a placeholder.
        val keys = PropertyStorage.allKeys().toList()
        val values = LinkedHashMap<String, String>()
        for (key in keys) {
            val raw = PropertyStorage.getString(key, "")
            values[key] = if (raw.isNotEmpty()) {
                if (raw.length > 120) raw.take(120) + "…" else raw
            } else {
                "(empty or non-string)"
            }
        }
        val storage: Map<String, Any?> = mapOf(
            "storageKeyCount" to keys.size,
            "storageKeys" to keys,
            "previews" to values,
        )

        // The audio snapshot feeds only the display text, never log or extra.
        val audioSnapshot = PronunciationAudioCache.debugSnapshot()
        val logText = gson.toJson(info)
        val extraText = gson.toJson(storage)
        val display = buildString {
            appendLine("=== SmartDict Debug (android) ===")
            appendLine(gson.toJson(info))
            appendLine()
            appendLine("=== Local Cache (MMKV) ===")
            appendLine(gson.toJson(storage))
            appendLine()
            appendLine("=== Pronunciation Audio Cache ===")
            // A null directory is shown as "(not initialized)" instead of a path.
            appendLine("dir: ${audioSnapshot.directory ?: "(not initialized)"}")
            appendLine("files: ${audioSnapshot.fileCount}, totalBytes: ${audioSnapshot.totalBytes}")
            if (audioSnapshot.files.isEmpty()) {
                appendLine("(empty)")
            } else {
                appendLine(gson.toJson(audioSnapshot.files))
            }
        }
        return Bundle(logText, extraText, display)
    }
}
