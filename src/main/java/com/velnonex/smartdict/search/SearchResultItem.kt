package com.velnonex.smartdict.search

/**
 * 搜索结果条目。
 */
data class SearchResultItem(
    val wordId: Int,
    val spell: String,
    val def: String,
    val bookName: String,
    val bookTag: String,
    val bookTagUnicodeSample: String,
    val statusText: String,
    val hlHead: String,
    val hlMatch: String,
    val hlTail: String
)
