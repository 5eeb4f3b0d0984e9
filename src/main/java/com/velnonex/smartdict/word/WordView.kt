package com.velnonex.smartdict.word

import com.velnonex.smartdict.network.model.WordAdvancedDto
import com.velnonex.smartdict.network.model.WordReviewInfoDto

/**
 * Display state for one word on the learning screen: pronunciations, definitions, an example split
 * into highlighted segments, advanced content and review info. encounterCount, isFavorite and
 * isMastered are vars and change in place, while other fields change only through copy().
 */
data class WordView(
    val localId: String,
    val wordId: Int,
    val sortOrder: Int,
    val spell: String,
    val uk: String, val us: String,
    val ukAudioUrl: String?, val usAudioUrl: String?,
    val userAudioUrl: String?,
    val zhDefs: List<String>, val enDefs: List<String>,
    val exampleEn: String, val exampleZh: String, val exampleHighlight: String?,
    val exampleSegs: List<ExampleSeg>,
    val hasUserAudio: Boolean,
    val advanced: WordAdvancedDto?,
    val advancedLocked: Boolean,
    val advancedEmpty: Boolean,
    var encounterCount: Int,
    var isFavorite: Boolean,
    var isMastered: Boolean,
    val isLearnedToday: Boolean = false,
    val review: WordReviewInfoDto? = null,
    val loaded: Boolean = true,
) {
    data class ExampleSeg(val text: String, val highlight: Boolean)
    /**
     * This changes the instance in place, so it no longer equals a copy taken earlier.
     */
    fun markMastered() { isMastered = true }
}
