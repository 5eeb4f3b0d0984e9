package com.velnonex.smartdict.network.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * ef and reps stay private, so callers can read only the annotated fields. Serializable lets the review dialog keep
 * it in its arguments.
 */
data class WordReviewInfoDto(private val ef: Double = 2.5, private val reps: Int = 0, @SerializedName("intervalDays") val intervalDays: Int = 0, @SerializedName("masteredDays") val masteredDays: Int = 0, @SerializedName("daysSinceLastReview") val daysSinceLastReview: Int = -1, @SerializedName("nextReviewDate") val nextReviewDate: String = "", @SerializedName("difficultyLevel") val difficultyLevel: String = "easy") : Serializable
