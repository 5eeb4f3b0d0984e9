package com.velnonex.smartdict.network.model

/**
 * 学习状态数据
 */
data class WordRecordDto(
    val id: Int? = null,
    val wordId: Int? = null,
    val encounterCount: Int? = null,
    val correctCount: Int? = null,
    val wrongCount: Int? = null,
    val mastered: Boolean? = null,
    val favorite: Boolean? = null,
)
