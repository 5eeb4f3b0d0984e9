/*
 * Holds one page of books with total count and paging values.
 */
package com.velnonex.smartdict.network.model

/**
 * Defaults give an empty page 1 sized 50.
 */
data class PlatformBookListDto(
    val list: List<PlatformBookDto> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    val pageSize: Int = 50
)
