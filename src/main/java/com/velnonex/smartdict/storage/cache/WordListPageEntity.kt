/*
 * One cached word list page per cache key and page, holding its total, its items as JSON, its
 * owner and its update time.
 */
package com.velnonex.smartdict.storage.cache

import androidx.room.Entity

@Entity(
    tableName = "word_list_page",
    primaryKeys = ["cacheKey", "page"]
)
data class WordListPageEntity(
    val cacheKey: String,
    val page: Int,
    val total: Int,
    val itemsJson: String,
    val userId: Int,
    val updatedAt: Long
)
