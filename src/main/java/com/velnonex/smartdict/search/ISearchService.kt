package com.velnonex.smartdict.search

import android.content.Context

/**
 * 【职责】搜索服务接口 —— 在 Context 内启动搜索
 *
 * - startSearch: 启动搜索并传递 query
 * - openSearch: 打开搜索页（不带关键词）
 */
interface ISearchService {
    /**
     * Launches a search for query within context; openSearch opens the search screen with no keyword.
     */
    fun startSearch(context: Context, query: String)
    fun openSearch(context: Context)
}
