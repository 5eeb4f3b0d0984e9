package com.velnonex.smartdict.network.model

/**
 * Word‑search result list: SearchWordItem DTOs plus optional DeepSeek pending flags.
 */
data class SearchWordListDto(
    val list: List<SearchWordItemDto> = emptyList(),
    val total: Int = 0,
    val deepseekPending: Boolean = false,
    val deepseekSpell: String = ""
)
