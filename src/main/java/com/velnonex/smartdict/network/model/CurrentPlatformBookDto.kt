package com.velnonex.smartdict.network.model

/** 当前在学的平台词书（myWordBooks 的 currentPlatform）。progress 为 0–1 的小数。 */
data class CurrentPlatformBookDto(
    val bookCode: String = "",
    val name: String = "",
    val subtitle: String = "",
    val total: Int = 0,
    val masteredCount: Int = 0,
    val progress: Double = 0.0,
    val coverMain: String = "",
    val coverSub: String = "",
    val coverTheme: String = ""
)
