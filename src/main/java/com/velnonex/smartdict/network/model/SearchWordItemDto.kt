/*
 * One word row in search results, carrying its own book fields plus a bookTags list of
 * SearchBookTagDto entries; wordId defaults to 0.
 */
package com.velnonex.smartdict.network.model

data class SearchWordItemDto(
    val wordId: Int = 0,
    val spell: String = "",
    val def: String = "",
    val bookCode: String = "",
    val bookTag: String = "",
    val bookTone: String = "",
    val filterKey: String = "",
    val bookTags: List<SearchBookTagDto> = emptyList(),
    val status: String = "",
    val statusText: String = ""
)
