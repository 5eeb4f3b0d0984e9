package com.velnonex.smartdict.network.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin adds a no-argument constructor and any key missing from
 * the JSON keeps the value given here.
 */
data class ArticleDetailDto(
    val id: Int = 0,
    val title: String? = null,
    @SerializedName("tagText") val tagText: String? = null,
    @SerializedName("tagBg") val tagBg: String? = null,
    @SerializedName("tagColor") val tagColor: String? = null,
    @SerializedName("descLine1") val descLine1: String? = null,
    @SerializedName("descLine2") val descLine2: String? = null,
    val duration: Int = 0,
    val content: String? = null,
    @SerializedName("contentUrl") val contentUrl: String? = null,
    val source: String? = null,
    @SerializedName("copyrightDesc") val copyrightDesc: String? = null,
    @SerializedName("createdAt") val createdAt: String? = null,
    @SerializedName("readStatus") val readStatus: Boolean = false,
    @SerializedName("readDurationSec") val readDurationSec: Int = 0,
    val rating: Double? = null,
)
