/*
 * Holds a batch of study words from the server with book totals, today's progress, VIP quota and
 * display settings.
 */
package com.velnonex.smartdict.network.model

import com.google.gson.annotations.SerializedName

/**
 * All properties have defaults, so absent JSON keys keep these values; advancedQuotaLimit starts
 * at 10.
 */
data class StudyWordBatchDto(
    val bookCode: String = "",
    val bookName: String = "",
    val bookTotal: Int = 0,                 // 当前单词本总单词数
    val batchSize: Int = 0,
    val sessionStart: Long = 0,
    val hasMore: Boolean = false,           // 是否还有更多单词
    val learnedToday: Int = 0,
    @SerializedName("reviewedToday") val reviewedToday: Int = 0,   // 今日复习过的词数
    val vipActive: Boolean = false,
    val vipLevel: Int = 0,
    val advancedQuotaUsed: Int = 0,
    val advancedQuotaLimit: Int = 10,
    val autoAdvanceOnSpell: Boolean = false,
    val showEnDefs: Boolean = true,
    val words: List<StudyWordDto> = emptyList()
)
