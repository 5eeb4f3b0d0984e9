/*
 * One cached page of items and the overall total; cachedAt defaults to the creation time in epoch
 * milliseconds.
 */
package com.velnonex.smartdict.word.list

data class WordListPageCachePayload(
    val list: List<WordListItem>,
    val total: Int,
    val cachedAt: Long = System.currentTimeMillis()
)
