/*
 * Holds one page of word entries and a total count, defaulting to page 1 of size 200.
 */
package com.velnonex.smartdict.network.model

data class PlatformWordListDto(
    val list: List<PlatformWordItemDto> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    val pageSize: Int = 200
)
