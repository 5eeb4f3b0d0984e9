/*
 * Carries one fuzzy search's result for rendering: a non-empty list, an empty result, or Failed.
 * Both non-failed cases also carry the DeepSeek pending flag and spell.
 */
package com.velnonex.smartdict.search

/**
 * 【职责】单次模糊搜索的统一结果（Activity 用于渲染）。
 */
sealed class SearchOutcome {
    data class Results(
        val items: List<SearchResultItem>,
        val total: Int,
        val deepseekPending: Boolean,
        val deepseekSpell: String,
    ) : SearchOutcome()

    data class Empty(
        val deepseekPending: Boolean,
        val deepseekSpell: String,
    ) : SearchOutcome()

    data object Failed : SearchOutcome()
}
