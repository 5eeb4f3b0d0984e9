/*
 * Models the four results of one DeepSeek poll round: nothing, a ready item, suggested words, or
 * timeout.
 */
package com.velnonex.smartdict.search

/**
 * 【职责】DeepSeek 延迟释义单轮轮询的结果。
 */
sealed class DeepSeekPollOutcome {
    data object None : DeepSeekPollOutcome()

    data class Ready(
        val item: SearchResultItem,
    ) : DeepSeekPollOutcome()

    data class Suggestion(
        val words: List<String>,
    ) : DeepSeekPollOutcome()

    data object Timeout : DeepSeekPollOutcome()
}
