package com.velnonex.smartdict.storage.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * The key is only the generated id, so REPLACE never collides on wordKey. Inserting with id 0 adds
 * a new row, and one wordKey can gather many rows.
 */
@Dao
interface PronEvalDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: PronEvalEntity)

    /**
     * Returns all attempts for the key, in no stated order.
     */
    @Query("SELECT * FROM pron_eval_cache WHERE wordKey = :wordKey")
    suspend fun findByWordKey(wordKey: String): List<PronEvalEntity>

    /**
     * Picks the newest attempt by createdAt, or returns null if none exist.
     */
    @Query("SELECT * FROM pron_eval_cache WHERE wordKey = :wordKey ORDER BY createdAt DESC LIMIT 1")
    suspend fun findLatestByWordKey(wordKey: String): PronEvalEntity?

    @Query("SELECT * FROM pron_eval_cache WHERE word = :word AND roundIndex = :roundIndex ORDER BY createdAt DESC LIMIT 1")
    suspend fun findByWordAndRound(word: String, roundIndex: Int): PronEvalEntity?

    @Query("UPDATE pron_eval_cache SET lastUsedAt = :lastUsedAt WHERE wordKey = :wordKey")
    suspend fun updateLastUsedAt(wordKey: String, lastUsedAt: Long)

    /**
     * Deletes every attempt sharing the key.
     */
    @Query("DELETE FROM pron_eval_cache WHERE wordKey = :wordKey")
    suspend fun deleteByWordKey(wordKey: String)

    /**
     * Clears one round for all words.
     */
    @Query("DELETE FROM pron_eval_cache WHERE roundIndex = :roundIndex")
    suspend fun deleteByRound(roundIndex: Int)

    @Query("DELETE FROM pron_eval_cache")
    suspend fun deleteAll()

    @Query("SELECT * FROM pron_eval_cache WHERE id = :id")
    suspend fun findById(id: Long): PronEvalEntity?
}
