package com.velnonex.smartdict.network.cache

import com.velnonex.smartdict.network.model.ArticleListRespDto

/** 知识库列表缓存 */
data class KnowledgeListCachePayload(
    val data: ArticleListRespDto,
    val cachedAt: Long = System.currentTimeMillis(),
)
