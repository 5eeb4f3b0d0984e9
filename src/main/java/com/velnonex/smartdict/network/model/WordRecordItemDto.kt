package com.velnonex.smartdict.network.model

/**
 * 学习记录的单条数据
 */
data class WordRecordItemDto(
    val id: Int = 0,
    val wordId: Int = 0,
    val spell: String = "",
    val shortDef: String = "",
    val encounterCount: Int = 0,
    val wrongCount: Int = 0,
    val mastered: Boolean = false,
    val favorite: Boolean = false,
    val learnedAt: String = "",
    val lastSeenAt: String = "",
    val favoriteAt: String = "",
)
