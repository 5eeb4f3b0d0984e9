/*
 * Carries a single study word with the batch model's book, progress, VIP and display fields, minus
 * paging.
 */
package com.velnonex.smartdict.network.model

import com.google.gson.annotations.SerializedName

/**
 * Absent keys keep defaults; word becomes an empty StudyWordDto.
 */
data class StudyWordDetailDto(
    val bookCode: String = "",
    val bookName: String = "",
    val learnedToday: Int = 0,
    @SerializedName("reviewedToday") val reviewedToday: Int = 0,
    val vipActive: Boolean = false,
    val vipLevel: Int = 0,
    val advancedQuotaUsed: Int = 0,
    val advancedQuotaLimit: Int = 10,
    val autoAdvanceOnSpell: Boolean = false,
    val showEnDefs: Boolean = true,
    val word: StudyWordDto = StudyWordDto()
)
