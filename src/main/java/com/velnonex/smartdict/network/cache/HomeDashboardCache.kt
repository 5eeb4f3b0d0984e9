/*
 * Patches the cached home dashboard summary with a learning-progress delta instead of refetching
 * it. It loads the payload under the user's dashboard key, adds the delta's counts to the summary,
 * and saves it back with a fresh cachedAt. A non-positive user id, an empty delta or a missing
 * summary stops it with no write.
 */
package com.velnonex.smartdict.network.cache

import com.velnonex.smartdict.baselib.util.HomeSummaryDelta
import com.velnonex.smartdict.storage.PageCacheStore
import com.velnonex.smartdict.storage.TabCacheKeys

/** 将学习进度增量同步写入首页缓存 */
object HomeDashboardCache {

    @JvmStatic
    fun applyDelta(userId: Int, delta: HomeSummaryDelta) {
        if (userId <= 0 || delta.isEmpty) return
        val key = TabCacheKeys.homeDashboardKey(userId)
        // If no cached payload comes back, the delta is dropped rather than seeding a new entry.
        val payload = PageCacheStore.loadJson(HomeDashboardCachePayload::class.java, key)
            ?: return
        val summary = payload.summary ?: return
        if (delta.isEmpty) return
        // Only days flagged today get learnedTodayDelta: a today value of 12 with a delta of 5
        // becomes 17.
        val updatedWeek = summary.weeklyStats.map { day ->
            if (day.today) {
                day.copy(value = day.value + delta.learnedTodayDelta)
            } else {
                day
            }
        }
        val nextSummary = summary.copy(
            weeklyStats = updatedWeek,
            weekWordsTotal = summary.weekWordsTotal + delta.weekWordsDelta,
            weekDurationMin = summary.weekDurationMin + delta.weekDurationMinDelta,
            masteredCount = summary.masteredCount + delta.masteredCountDelta,
        )
        PageCacheStore.saveJson(
            payload.copy(
                summary = nextSummary,
                cachedAt = System.currentTimeMillis(),
            ),
            key,
        )
    }
}
