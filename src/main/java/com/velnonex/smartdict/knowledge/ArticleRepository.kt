/*
 * Fetches knowledge articles from the article API and saves each successful list page per user in
 * PageCacheStore, so fetchList can fall back to readCachedList when the request fails. Page 1 is
 * stored as a KnowledgeListCachePayload JSON entry under a tab cache key. Later pages go through
 * the separate knowledge-page store as raw Gson JSON. Reading must follow the same split by page
 * number.
 */
package com.velnonex.smartdict.knowledge

import com.google.gson.Gson
import com.velnonex.smartdict.ServiceFactory
import com.velnonex.smartdict.baselib.gson.SmartDictGson
import com.velnonex.smartdict.network.api.SmartDictArticleApi
import com.velnonex.smartdict.network.cache.KnowledgeListCachePayload
import com.velnonex.smartdict.network.model.ArticleDetailDto
import com.velnonex.smartdict.network.model.ArticleListRespDto
import com.velnonex.smartdict.network.model.UpsertArticleRecordReq
import com.velnonex.smartdict.storage.PageCacheStore
import com.velnonex.smartdict.storage.TabCacheKeys
import java.util.concurrent.CancellationException

/** 知识库文章：列表/详情/阅读记录（弱网回退按整包 JSON 缓存）。 */
object ArticleRepository {
    private val gson: Gson = SmartDictGson.instance
    private val articleApi: SmartDictArticleApi by lazy { ServiceFactory.create(SmartDictArticleApi::class.java) }

    suspend fun fetchDetail(articleId: Int): ArticleDetailDto? =
        runCatching {
            val response = articleApi.detail(articleId)
            if (response.isSuccess) {
                response.data
            } else {
                null
            }
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()

    suspend fun fetchList(
        page: Int,
        userId: Int,
    ): ArticleListRespDto? {
        val remote =
            try {
                val response = articleApi.list(page)
                if (response.isSuccess) response.data else null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                null
            }
        // Nothing is cached when userId is zero or negative, and readCachedList returns null for
        // such users, so they get no offline fallback.
        if (remote != null && userId > 0) {
            if (page == 1) {
                PageCacheStore.saveJson(
                    payload = KnowledgeListCachePayload(remote),
                    key = TabCacheKeys.knowledgeListKey(userId, page),
                )
            } else {
                PageCacheStore.saveKnowledgePage(userId, page, gson.toJson(remote))
            }
        }
        // When the remote call fails, the cached copy for the same user and page is returned, or
        // null if none exists.
        return remote ?: readCachedList(userId, page)
    }

    suspend fun readCachedList(
        userId: Int,
        page: Int,
    ): ArticleListRespDto? {
        if (userId <= 0) return null
        // Page 1 has to be read with the same key and payload type that fetchList writes, or the
        // cached entry will not be found.
        if (page == 1) {
            return PageCacheStore
                .loadJson(
                    clazz = KnowledgeListCachePayload::class.java,
                    key = TabCacheKeys.knowledgeListKey(userId, page),
                )?.data
        }
        val entity = PageCacheStore.loadKnowledgePage(userId, page) ?: return null
        // A cached page whose JSON cannot be parsed yields null instead of throwing.
        return runCatching { gson.fromJson(entity.payloadJson, ArticleListRespDto::class.java) }.getOrNull()
    }

    suspend fun upsertRecord(
        articleId: Int,
        readStatus: Int? = null,
        readDurationSec: Int? = null,
        rating: Double? = null,
    ): Boolean =
        runCatching {
            articleApi
                .upsertRecord(
                    UpsertArticleRecordReq(
                        articleId = articleId,
                        readStatus = readStatus,
                        readDurationSec = readDurationSec,
                        rating = rating,
                    ),
                ).isSuccess
        }.onFailure { if (it is CancellationException) throw it }.getOrDefault(false)
}
