/*
 * Paged list of word records with a total count and page metadata.
 */
package com.velnonex.smartdict.network.model

data class WordRecordListDto(val list: List<WordRecordItemDto> = emptyList(), val total: Int = 0, val page: Int = 1, val pageSize: Int = 200)
