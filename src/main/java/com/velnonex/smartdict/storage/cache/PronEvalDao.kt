package com.velnonex.smartdict.storage.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * The key is only the generated id, and inserting with id 0 adds a new row, so one wordKey can
 * gather many rows.
 */
@Dao
interface PronEvalDao {
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entity: PronEvalEntity)

    /**
     * The word's oldest rounds first, at most limit of them.
     */
    @Query("SELECT * FROM pron_eval WHERE wordKey = :wordKey ORDER BY roundIndex ASC LIMIT :limit")
    suspend fun getRoundsAscending(wordKey: String, limit: Int): List<PronEvalEntity>

    /**
     * All rounds of the word, newest round first.
     */
    @Query("SELECT * FROM pron_eval WHERE wordKey = :wordKey ORDER BY roundIndex DESC")
    suspend fun getRoundsDescending(wordKey: String): List<PronEvalEntity>

    @Query("SELECT COUNT(*) FROM pron_eval WHERE wordKey = :wordKey")
    suspend fun countForWord(wordKey: String): Int

    @Query("DELETE FROM pron_eval WHERE id = :id")
    suspend fun deleteById(id: Long)

    /**
     * 0 when the word has no rounds yet.
     */
    @Query("SELECT COALESCE(MAX(roundIndex), 0) FROM pron_eval WHERE wordKey = :wordKey")
    suspend fun getMaxRoundIndex(wordKey: String): Int

    @Query("UPDATE pron_eval SET lastUsedAt = :lastUsedAt WHERE wordKey = :wordKey")
    suspend fun touchByWordKey(wordKey: String, lastUsedAt: Long)

    @Query("SELECT COUNT(*) FROM pron_eval")
    suspend fun countAll(): Int

    /**
     * Rows with equal lastUsedAt come out older createdAt first.
     */
    @Query("SELECT * FROM pron_eval ORDER BY lastUsedAt ASC, createdAt ASC LIMIT :limit")
    suspend fun getLeastRecentlyUsed(limit: Int): List<PronEvalEntity>
}
