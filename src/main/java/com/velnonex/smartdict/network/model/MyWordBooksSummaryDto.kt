/*
 * Word-book summary with an optional current-platform entry, system and custom book lists, and a
 * count.
 */
package com.velnonex.smartdict.network.model

data class MyWordBooksSummaryDto(
    val currentPlatform: CurrentPlatformBookDto? = null,
    val systemBooks: List<SystemBookSummaryDto> = emptyList(),
    val customBooks: List<CustomBookSummaryDto> = emptyList(),
    val reviewDueCount: Int = 0
)
