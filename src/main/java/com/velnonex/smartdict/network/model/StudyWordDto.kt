/*
 * Describes one study word: spelling, UK and US phonetics and audio, Chinese and English
 * definitions, optional example, advanced and review data, and per-user flags.
 */
package com.velnonex.smartdict.network.model

import com.google.gson.annotations.SerializedName

/**
 * Audio URLs, example, advanced and review stay null when absent; lists default to empty and
 * counters to zero.
 */
data class StudyWordDto(
    val wordId: Int = 0,
    val sortOrder: Int = 0,
    val spell: String = "",
    val uk: String = "",
    val us: String = "",
    @SerializedName("ukAudioUrl") val ukAudioUrl: String? = null,
    @SerializedName("usAudioUrl") val usAudioUrl: String? = null,
    @SerializedName("userAudioUrl") val userAudioUrl: String? = null,
    val zhDefs: List<String> = emptyList(),
    val enDefs: List<String> = emptyList(),
    val example: WordExampleDto? = null,
    val advanced: WordAdvancedDto? = null,
    @SerializedName("advancedLocked") val advancedLocked: Boolean = false,
    @SerializedName("advancedEmpty") val advancedEmpty: Boolean = false,
    @SerializedName("encounterCount") val encounterCount: Int = 0,
    val favorite: Boolean = false,
    val mastered: Boolean = false,
    @SerializedName("studiedToday") val studiedToday: Boolean = false,
    val review: WordReviewInfoDto? = null
)
