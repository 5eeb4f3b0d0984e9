/*
 * Looks pages up by cache key and page, and insert replaces a row with the same pair, but
 * deleteByUserId drops rows by user id across every cache key.
 */
package com.velnonex.smartdict.storage.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface WordListPageDao {

    @Query("SELECT * FROM word_list_page WHERE cacheKey = :cacheKey AND page = :page LIMIT 1")
    suspend fun getPage(cacheKey: String, page: Int): WordListPageEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: WordListPageEntity)

    @Query("DELETE FROM word_list_page WHERE userId = :userId")
    suspend fun deleteByUserId(userId: Int)
}
