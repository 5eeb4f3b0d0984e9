/*
 * Home dashboard snapshot kept in the page cache; HomeDashboardCache rewrites only its summary and
 * cachedAt when applying deltas.
 */
package com.velnonex.smartdict.network.cache

import com.velnonex.smartdict.network.model.BuddyRecordDto
import com.velnonex.smartdict.network.model.CurrentPlatformBookDto
import com.velnonex.smartdict.network.model.HomeSummaryDto

/**
 * dailyGoal falls back to 30 when no value is supplied.
 */
data class HomeDashboardCachePayload(
    val summary: HomeSummaryDto? = null,
    val currentPlatform: CurrentPlatformBookDto? = null,
    val buddies: List<BuddyRecordDto> = emptyList(),
    val nickName: String = "",
    val avatarUrl: String = "",
    val avatarSignedUrl: String = "",
    val dailyGoal: Int = 30,
    val dailyGoals: Map<String, Int> = emptyMap(),
    val cachedAt: Long = System.currentTimeMillis(),
)
