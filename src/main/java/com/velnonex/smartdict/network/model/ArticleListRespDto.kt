/*
 * Holds one page of the article list, with an optional featured article, unread and read card
 * lists, and paging state; copyWith swaps in new content but keeps page and hasMore from an
 * existing response.
 */
package com.velnonex.smartdict.network.model

import com.google.gson.annotations.SerializedName

/**
 * When keys are missing, both lists default to empty and page defaults to 1.
 */
data class ArticleListRespDto(
    val featured: ArticleFeaturedDto? = null,
    @SerializedName("unreadList") val unreadList: List<ArticleCardDto> = emptyList(),
    @SerializedName("readList") val readList: List<ArticleCardDto> = emptyList(),
    val page: Int = 1,
    @SerializedName("hasMore") val hasMore: Boolean = false,
) {
    companion object {
        // Replaces the content lists while keeping the paging state of dto
        @JvmStatic
        fun copyWith(
            dto: ArticleListRespDto,
            featured: ArticleFeaturedDto?,
            unreadList: List<ArticleCardDto>,
            readList: List<ArticleCardDto>,
        ) = ArticleListRespDto(
            featured = featured,
            unreadList = unreadList,
            readList = readList,
            page = dto.page,
            hasMore = dto.hasMore,
        )
    }
}
