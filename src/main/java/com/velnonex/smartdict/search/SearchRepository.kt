/*
 * Runs word lookups through SmartDictWordApi and turns the responses into UI models. search
 * fetches the first page of up to 50 matches and wraps them as a SearchOutcome. pollDeepSeek does
 * one round of checking for a delayed DeepSeek result. Both go through toResultItem, which uses
 * the query to split each spelling into highlight parts. Errors other than cancellation become
 * Failed or Timeout, and CancellationException is rethrown so coroutine cancellation still stops
 * the caller.
 */
package com.velnonex.smartdict.search

import com.velnonex.smartdict.network.api.SmartDictWordApi
import com.velnonex.smartdict.network.model.SearchWordItemDto
import com.velnonex.smartdict.network.NetworkModule
import kotlin.coroutines.cancellation.CancellationException

/**
 * 【职责】单词检索网络编排 —— 远程搜索、DeepSeek 轮询与 DTO → [SearchResultItem] 映射。
 * 不持有 Context。
 */
object SearchRepository {

    /**
     * Built on first use, so the API proxy is created only when a search or poll actually runs.
     */
    private val wordApi: SmartDictWordApi by lazy {
        NetworkModule.create(SmartDictWordApi::class.java)
    }

    /** 远程词库模糊搜索 */
    suspend fun search(
        word: String,
        triggered: Boolean,
    ): SearchOutcome {
        val q = word.trim()
        // A blank query returns Empty without making a network request.
        if (q.isEmpty()) return SearchOutcome.Empty(deepseekPending = false, deepseekSpell = "")
        // Any exception other than cancellation, including one from mapping, becomes Failed instead of propagating.
        return runCatching {
            val resp = wordApi.searchForMiniApp(
                keyword = q,
                page = 1,
                pageSize = 50,
                filter = "",
                trigger = triggered,
            )
            // A non-success flag and missing data both count as Failed, which is distinct from a
            // successful empty list.
            if (!resp.isSuccess || resp.data == null) SearchOutcome.Failed
            else {
                val data = resp.data!!
                val items = data.list.map { dto -> toResultItem(dto, q) }
                if (items.isEmpty()) {
                    SearchOutcome.Empty(
                        deepseekPending = data.deepseekPending,
                        deepseekSpell = data.deepseekSpell,
                    )
                } else {
                    // total falls back to the mapped item count when the server reports 0 or less.
                    // For example, total 0 with 3 items gives 3.
                    SearchOutcome.Results(
                        items = items,
                        total = if (data.total > 0) data.total else items.size,
                        deepseekPending = data.deepseekPending,
                        deepseekSpell = data.deepseekSpell,
                    )
                }
            }
        }.getOrElse { if (it is CancellationException) throw it; SearchOutcome.Failed }
    }

    /**
     * 单轮轮询 DeepSeek 延迟结果。
     */
    suspend fun pollDeepSeek(word: String, query: String): DeepSeekPollOutcome {
        val w = word.trim()
        // A blank word returns None without making a request.
        if (w.isEmpty()) return DeepSeekPollOutcome.None
        return runCatching {
            val resp = wordApi.searchDeepSeekResult(w)
            if (!resp.isSuccess || resp.data == null) {
                DeepSeekPollOutcome.Timeout
            } else {
                val data = resp.data!!
                // States are matched as exact strings. "ready" without an item and any unknown
                // state both map to Timeout. A suggestion list that has no non-blank words becomes
                // None.
                when (data.state) {
                    "ready" -> data.item?.let { DeepSeekPollOutcome.Ready(toResultItem(it, query)) }
                        ?: DeepSeekPollOutcome.Timeout
                    "suggestion" -> {
                        val sugs = data.suggestions.filter { it.isNotBlank() }
                        if (sugs.isEmpty()) DeepSeekPollOutcome.None
                        else DeepSeekPollOutcome.Suggestion(sugs)
                    }
                    "none" -> DeepSeekPollOutcome.None
                    else -> DeepSeekPollOutcome.Timeout
                }
            }
        }.getOrElse { if (it is CancellationException) throw it; DeepSeekPollOutcome.Timeout }
    }

    /**
     * DTO → UI 模型（不含 DeepSeek 占位逻辑）。
     */
    fun toResultItem(dto: SearchWordItemDto, query: String): SearchResultItem {
        // Only the first book tag is used. Its name wins when it is non-blank; otherwise the tag
        // text is used with its book-emoji prefix stripped.
        val bt = dto.bookTags.firstOrNull()
        val fullBook = bt?.bookTag ?: dto.bookTag
        val bookName = bt?.bookName?.takeIf { it.isNotBlank() }
            ?: fullBook.removePrefix("📖 ").trim()
        val (head, mid, tail) = splitHighlight(dto.spell, query)
        // The display label falls back to a fixed text when there is no book name, while
        // bookTagUnicodeSample keeps the raw tag.
        val tagDisplay = if (bookName.isBlank()) "背单词" else bookName
        val status = dto.statusText.ifBlank { "★ 新词" }
        return SearchResultItem(
            wordId = dto.wordId,
            spell = dto.spell,
            def = dto.def,
            bookName = bookName,
            bookTag = tagDisplay,
            bookTagUnicodeSample = fullBook,
            statusText = status,
            hlHead = head,
            hlMatch = mid,
            hlTail = tail,
        )
    }

    /**
     * Finds the first case-insensitive occurrence of the query. For example, spell "Apple" with
     * query "pp" gives ("A", "pp", "le"). No match or an empty query puts the whole spelling in
     * the head.
     */
    private fun splitHighlight(spell: String, query: String): Triple<String, String, String> {
        if (query.isEmpty()) return Triple(spell, "", "")
        val sl = spell.lowercase()
        val ql = query.lowercase()
        val start = sl.indexOf(ql)
        if (start < 0) return Triple(spell, "", "")
        val end = start + ql.length
        return Triple(
            spell.substring(0, start),
            spell.substring(start, end),
            spell.substring(end),
        )
    }
}
