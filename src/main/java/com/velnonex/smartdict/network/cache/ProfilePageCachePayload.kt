/*
 * Caches the profile page: profile is required, while summary, signed avatar URL and notification
 * dot fall back to defaults.
 */
package com.velnonex.smartdict.network.cache

import com.velnonex.smartdict.network.model.HomeSummaryDto
import com.velnonex.smartdict.network.model.UserProfileDto

data class ProfilePageCachePayload(
    val profile: UserProfileDto,
    val summary: HomeSummaryDto? = null,
    val avatarSignedUrl: String = "",
    val notifyDot: Boolean = false,
    val cachedAt: Long = System.currentTimeMillis(),
)
