/*
 * Article reading record to upsert: only articleId is required, while status, duration in seconds
 * and rating may stay null.
 */
package com.velnonex.smartdict.network.model

import com.google.gson.annotations.SerializedName

data class UpsertArticleRecordReq(
    @SerializedName("articleId")
    val articleId: Int,
    @SerializedName("readStatus")
    val readStatus: Int? = null,
    @SerializedName("readDurationSec")
    val readDurationSec: Int? = null,
    val rating: Double? = null
)
