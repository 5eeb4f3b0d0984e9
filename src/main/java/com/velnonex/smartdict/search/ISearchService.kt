package com.velnonex.smartdict.search

import android.content.Context

/**
 * 【职责】搜索服务接口 —— 在 Context 内启动搜索
 *
 * - startSearch: 启动搜索并传递 query
 * - warmUp: 预热搜索服务
 */
interface ISearchService {
    /**
     * Launches a search for query within context; warmUp prepares the service ahead of it.
     */
    fun startSearch(context: Context, query: String)
    fun warmUp(context: Context)
}
