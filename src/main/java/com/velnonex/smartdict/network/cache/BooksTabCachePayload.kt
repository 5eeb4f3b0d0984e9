/*
 * Bundles the books tab's current platform book, system and platform book lists and review-due
 * count into one cacheable snapshot.
 */
package com.velnonex.smartdict.network.cache

import com.velnonex.smartdict.network.model.CurrentPlatformBookDto
import com.velnonex.smartdict.network.model.PlatformBookDto
import com.velnonex.smartdict.network.model.SystemBookSummaryDto

/**
 * Every field is defaulted, so cachedAt is stamped when constructed.
 */
data class BooksTabCachePayload(
    val currentPlatform: CurrentPlatformBookDto? = null,
    val systemBooks: List<SystemBookSummaryDto> = emptyList(),
    val platformBooks: List<PlatformBookDto> = emptyList(),
    val reviewDueCount: Int = 0,
    val cachedAt: Long = System.currentTimeMillis(),
)
