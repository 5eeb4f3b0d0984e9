/*
 * Room database over the pronunciation evaluation table and the knowledge and word list page
 * caches, with one DAO accessor for each table.
 */
package com.velnonex.smartdict.storage.cache

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [
        PronEvalEntity::class,
        KnowledgeListPageEntity::class,
        WordListPageEntity::class
    ],
    version = 17,
    exportSchema = false
)
abstract class SmartDictDatabase : RoomDatabase() {
    abstract fun pronEvalDao(): PronEvalDao
    abstract fun knowledgeListPageDao(): KnowledgeListPageDao
    abstract fun wordListPageDao(): WordListPageDao
}
