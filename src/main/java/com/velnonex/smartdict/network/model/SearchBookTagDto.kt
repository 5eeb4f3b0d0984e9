/*
 * Book tag attached to a search result; every field has a default value.
 */
package com.velnonex.smartdict.network.model

data class SearchBookTagDto(
    val bookCode: String = "",
    val bookName: String = "",
    val bookTag: String = "",
    val bookTone: String = "",
    val filterKey: String = "",
    val isCurrent: Boolean = false
)
