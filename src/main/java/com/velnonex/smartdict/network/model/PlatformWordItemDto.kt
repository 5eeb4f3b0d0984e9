package com.velnonex.smartdict.network.model

/** 对应接口 `list` 中的每个词条 */
data class PlatformWordItemDto(
    val id: Int = 0,
    val spell: String = "",
    val zhDefs: String = "",
    val encounterCount: Int = 0,
    val favorite: Boolean = false,
    val mastered: Boolean = false
)
