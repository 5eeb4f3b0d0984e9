/*
 * Bundles an optional word record with today's learned and reviewed counts, both defaulting to
 * zero.
 */
package com.velnonex.smartdict.network.model

import com.google.gson.annotations.SerializedName

data class StudyRecordActionDto(
    val record: WordRecordDto? = null,
    @SerializedName("learnedToday") val learnedToday: Int = 0,
    @SerializedName("reviewedToday") val reviewedToday: Int = 0
)
