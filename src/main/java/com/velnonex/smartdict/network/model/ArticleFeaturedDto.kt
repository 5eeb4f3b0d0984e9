/*
 * Holds the featured article shown in the reading list; since every property is a val, markRead
 * marks it as read by building a new copy instead of changing it.
 */
package com.velnonex.smartdict.network.model

import com.google.gson.annotations.SerializedName

// ===== 阅读推荐 =====

data class ArticleFeaturedDto(
    val id: Int = 0,
    val tag: String? = null,
    val title: String? = null,
    @SerializedName("descLine1") val descLine1: String? = null,
    @SerializedName("descLine2") val descLine2: String? = null,
    val duration: Int = 0,
    @SerializedName("readStatus") val readStatus: Boolean = false,
) {
    companion object {
        // Same article, flagged as read
        @JvmStatic
        fun markRead(dto: ArticleFeaturedDto) = ArticleFeaturedDto(
            id = dto.id, tag = dto.tag, title = dto.title,
            descLine1 = dto.descLine1, descLine2 = dto.descLine2,
            duration = dto.duration, readStatus = true,
        )
    }
}
