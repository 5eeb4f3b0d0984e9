package com.velnonex.smartdict.network.model

/** 单条词本。 */
data class PlatformBookDto(
    val id: Int = 0,
    val code: String = "",
    val name: String = "",
    val subtitle: String = "",
    val coverMain: String = "",
    val coverSub: String = "",
    val coverTheme: String = "",
    val cover: String = "",
    val total: Int = 0,
    val status: String = "",
    val isCurrent: Boolean = false,
    val dataFromOtherBooks: Boolean = false,
    val learned: Int = 0,
    val percent: Double = 0.0
)
