/*
 * Holds one article card's display fields and read state; copyAsRead derives a read-marked copy.
 */
package com.velnonex.smartdict.network.model

import com.google.gson.annotations.SerializedName

data class ArticleCardDto(
    val id: Int = 0,
    val icon: String? = null,
    @SerializedName("iconBg") val iconBg: String? = null,
    @SerializedName("bgClass") val bgClass: String? = null,
    val title: String? = null,
    @SerializedName("descLine1") val descLine1: String? = null,
    @SerializedName("descLine2") val descLine2: String? = null,
    @SerializedName("tagText") val tagText: String? = null,
    @SerializedName("tagBg") val tagBg: String? = null,
    @SerializedName("tagColor") val tagColor: String? = null,
    val duration: Int = 0,
    @SerializedName("readStatus") val readStatus: Boolean = false,
    @SerializedName("readAt") val readAt: String? = null,
) {
    /**
     * Sets readStatus true and leaves readAt as it was, so a null readAt stays null.
     */
    fun copyAsRead(): ArticleCardDto =
        copy(readStatus = true, readAt = readAt)
}
