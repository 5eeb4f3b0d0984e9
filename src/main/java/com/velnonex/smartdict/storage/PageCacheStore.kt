/*
 * Caches per-user page data in two stores: JSON documents kept through JsonStorage under string
 * keys, and Room tables holding one row per knowledge-list page or word-list page. initDatabase
 * must run before any Room-backed member is used. Keys saved through saveJson are also recorded
 * with TabCacheKeys, and clearAllForUser clears those recorded keys before removing the per-user
 * JSON keys and Room rows. Page loads turn any non-cancellation failure into null, while page
 * saves let exceptions reach the caller.
 */
package com.velnonex.smartdict.storage

import androidx.room.Room
import com.velnonex.smartdict.SmartDictApplication
import com.velnonex.smartdict.storage.cache.KnowledgeListPageEntity
import com.velnonex.smartdict.storage.cache.PronEvalDao
import com.velnonex.smartdict.storage.cache.SmartDictDatabase
import com.velnonex.smartdict.storage.cache.WordListPageEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException

/**
 * 页面级缓存。
 *
 * - JSON 文档：[loadJson] / [saveJson]。
 * - 知识点列表每页一条 Room 行。
 * - 生词列表每页一条 Room 行。
 */
object PageCacheStore {

    /**
     * Reading this before initDatabase has run throws UninitializedPropertyAccessException, and so
     * does every DAO call below.
     */
    private lateinit var db: SmartDictDatabase

    fun initDatabase(application: SmartDictApplication) {
        // After a schema version change with no migration, Room drops and recreates the tables, so
        // cached rows are lost instead of failing the open.
        db = Room.databaseBuilder(
            application.applicationContext,
            SmartDictDatabase::class.java,
            "smartdict_page_cache.db"
        ).fallbackToDestructiveMigration().build()
    }

    /** 发音评估记录表 DAO。 */
    val pronEvalDao: PronEvalDao get() = db.pronEvalDao()

    fun <T : Any> loadJson(clazz: Class<T>, key: String): T? = JsonStorage.load(clazz, key)

    fun saveJson(payload: Any?, key: String) {
        // Recording the key with TabCacheKeys lets the clearRegistered call in clearAllForUser
        // cover this entry.
        TabCacheKeys.register(key)
        JsonStorage.save(payload, key)
    }

    /** 读取失败时返回 null。 */
    suspend fun loadKnowledgePage(userId: Int, page: Int): KnowledgeListPageEntity? = withContext(Dispatchers.IO) {
        // Any failure but cancellation is treated as a cache miss, so callers only need to handle null.
        try {
            db.knowledgeListPageDao().getPage(userId, page)
        } catch (e: CancellationException) { throw e } catch (_: Throwable) {
            null
        }
    }

    /** 读取失败时返回 null。 */
    suspend fun loadWordListPage(cacheKey: String, page: Int): WordListPageEntity? = withContext(Dispatchers.IO) {
        // Same null-on-failure rule as the knowledge page, but rows are looked up by cacheKey
        // rather than by userId.
        try {
            db.wordListPageDao().getPage(cacheKey, page)
        } catch (e: CancellationException) { throw e } catch (_: Throwable) {
            null
        }
    }

    /**
     * There is no try/catch here, so a failed insert is thrown to the caller. updatedAt is the
     * wall-clock time in milliseconds at the moment of writing.
     */
    suspend fun saveKnowledgePage(userId: Int, page: Int, payloadJson: String): Unit = withContext(Dispatchers.IO) {
        db.knowledgeListPageDao().insert(
            KnowledgeListPageEntity(
                userId = userId,
                page = page,
                payloadJson = payloadJson,
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    suspend fun saveWordListPage(
        userId: Int,
        cacheKey: String,
        page: Int,
        total: Int,
        itemsJson: String
    ): Unit = withContext(Dispatchers.IO) {
        // userId is stored next to cacheKey so that deleteByUserId can remove these rows even
        // though reads go by cacheKey.
        db.wordListPageDao().insert(
            WordListPageEntity(
                cacheKey = cacheKey,
                page = page,
                total = total,
                itemsJson = itemsJson,
                userId = userId,
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    suspend fun clearAllForUser(userId: Int) {
        TabCacheKeys.clearRegistered()
        JsonStorage.remove(TabCacheKeys.homeDashboardKey(userId))
        JsonStorage.remove(TabCacheKeys.booksTabKey(userId))
        JsonStorage.remove(TabCacheKeys.profilePageKey(userId))
        JsonStorage.remove("smartdict_tab_cache_profile_platform_$userId")
        JsonStorage.remove(TabCacheKeys.profileStudySettingsKey(userId))
        // Only knowledge-list JSON keys for pages 1 through 20 are removed here. A key for page 21
        // is left in place by this loop.
        for (p in 1..20) {
            JsonStorage.remove(TabCacheKeys.knowledgeListKey(userId, p))
        }
        // Each delete runs in its own IO context and not in a shared transaction. Word pages go
        // first, so if that delete throws, the knowledge-page delete never runs.
        withContext(Dispatchers.IO) {
            db.wordListPageDao().deleteByUserId(userId)
        }
        withContext(Dispatchers.IO) {
            db.knowledgeListPageDao().deleteByUserId(userId)
        }
    }
}
