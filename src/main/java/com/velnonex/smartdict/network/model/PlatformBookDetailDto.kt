package com.velnonex.smartdict.network.model

/**
 * 单条词本详情。
 */
data class PlatformBookDetailDto(
    val id: Int = 0,
    val code: String = "",
    val name: String = "",
    val level: String = "",
    val category: String = "",
    val total: Int = 0,
    val cover: String = "",
    val coverMain: String = "",
    val coverSub: String = "",
    val coverTag: String = "",
    val scoreRange: String = "",
    val estimatedDays: String = "",
    val learnerCount: Int = 0,
    val status: String = "not-started",
    val isCurrent: Boolean = false,
    val dataFromOtherBooks: Boolean = false,
    val learned: Int = 0,
    val mastered: Int = 0,
    val learning: Int = 0,
    val todo: Int = 0,
    val percent: Double = 0.0,
    val studiedDays: Int = 0,
    val dailyAvg: Int = 0,
    val accuracy: Int = 0,
    val reviewAvg: Double = 0.0,
    val errorWords: Int = 0,
    val audience: List<BookAudienceTagDto> = emptyList(),
    val audienceCompact: List<BookAudienceTagDto> = emptyList(),
    val audienceMore: Int = 0,
    val coverage: List<BookCoverageItemDto> = emptyList(),
    val related: List<BookRelatedItemDto> = emptyList()
)
