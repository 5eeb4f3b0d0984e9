/*
 * Reads and writes cached knowledge list pages: insert replaces the row with the same user and
 * page, getPage returns null when none is cached, and deleteByUserId drops all of a user's pages.
 */
package com.velnonex.smartdict.storage.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface KnowledgeListPageDao {

    @Query("SELECT * FROM knowledge_list_page WHERE userId = :userId AND page = :page LIMIT 1")
    suspend fun getPage(userId: Int, page: Int): KnowledgeListPageEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: KnowledgeListPageEntity)

    @Query("DELETE FROM knowledge_list_page WHERE userId = :userId")
    suspend fun deleteByUserId(userId: Int)
}
