/*
 * Search result: state string, optional item and suggestions, all defaulting to empty.
 */
package com.velnonex.smartdict.network.model

data class SearchDeepSeekResultDto(
    val state: String = "",
    val item: SearchWordItemDto? = null,
    val suggestions: List<String> = emptyList()
)
