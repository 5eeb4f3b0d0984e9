/*
 * One cached knowledge list page per user and page number, stored as JSON with its update time.
 */
package com.velnonex.smartdict.storage.cache

import androidx.room.Entity

@Entity(tableName = "knowledge_list_page", primaryKeys = ["userId", "page"])
data class KnowledgeListPageEntity(
    val userId: Int,
    val page: Int,
    val payloadJson: String,
    val updatedAt: Long
)
