/*
 * One pronunciation evaluation round of a word, with its scores, audio path and raw XML.
 */
package com.velnonex.smartdict.storage.cache

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room generate the key; fluency and integrity default to -1, and lastUsedAt
 * defaults to 0.
 */
@Entity(tableName = "pron_eval")
data class PronEvalEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val wordKey: String,
    val word: String,
    val roundIndex: Int,
    val createdAt: Long,
    val lastUsedAt: Long = 0,
    val overall: Int,
    val accuracy: Int,
    val fluency: Int = -1,
    val integrity: Int = -1,
    val standard: Int,
    val tip: String? = null,
    val weakSyllable: String? = null,
    val audioPath: String,
    val rawXml: String
)
