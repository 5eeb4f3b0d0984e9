/*
 * Turns a pool of word items into a flat list of display rows for a list view. buildRows first
 * narrows the pool by learning status (only in the favorites view) and by a case-insensitive
 * keyword. It then picks one of three layouts: one flat block for book mode with time sort, day
 * groups newest first, or first-letter groups. Each group passes through limitPreview, and a
 * MoreHint row counts the words it hid. A LoadFooter row may close the list; nothing is kept
 * between calls.
 */
package com.velnonex.smartdict.word.list

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * 词库列表分组算法（纯函数）。
 *
 * 收藏状态过滤 + 搜索过滤 + 按日/字母分组 + 预览截断/展开 + 分页脚，产出扁平的行序列。
 */
object WordListGrouping {
    /**
     * label is the main heading and dateText the secondary text; for days older than two days the
     * formatted date becomes label and the weekday becomes dateText.
     */
    data class DayLabel(val label: String, val dateText: String)

    /** 列表扁平行。 */
    sealed class Row {
        /** 日期分组头；读书模式按时间排序时为 key 为 __book__ 的整块头（flat=true）。 */
        data class DateHeader(val key: String, val label: String, val dateText: String, val total: Int, val collapsed: Boolean, val flat: Boolean = false) : Row()
        data class AlphaHeader(val letter: String, val total: Int) : Row()
        /**
         * isLastInCard is true only for the last visible word of its group, so with 8 words and no
         * expansion the sixth word is flagged, not the eighth.
         */
        data class Word(val item: WordListItem, val showStar: Boolean, val isLastInCard: Boolean) : Row()
        data class MoreHint(val count: Int) : Row()
        /** 分页加载脚。 */
        data class LoadFooter(val loading: Boolean, val hasMore: Boolean, val paged: Boolean) : Row()
    }

    /** 每组最多预览的单词数，超出部分以 MoreHint 提示。 */
    const val PREVIEW_LIMIT = 6

    /** 首字母 A-Z。 */
    val alphabet: List<String> = ('A'..'Z').map { it.toString() }

    fun buildRows(
        pool: List<WordListItem>,
        sortMode: String,             // "time" 按日期分组，其他按首字母分组
        todayIso: String,             // yyyy-MM-dd
        collapsedDates: Set<String>,
        bookMode: Boolean,
        bookModeExpanded: Boolean,
        favoritesView: Boolean,
        filter: String,               // all | mastered | learning | new
        keyword: String,
        // 为 true 时跳过关键字过滤
        skipSearchFilter: Boolean,
        showStar: Boolean,
        // 分页底部状态
        footerLoading: Boolean,
        hasMore: Boolean,
        pagedMode: Boolean,
        showLoadFooter: Boolean,
    ): List<Row> {
        var shown = pool
        // 1. 收藏模式下按学习状态过滤
        if (favoritesView && filter != "all") {
            shown = shown.filter { w ->
                when (filter) {
                    "mastered" -> w.isMastered
                    "new" -> w.encounterCount == 0 && !w.isMastered
                    "learning" -> w.encounterCount > 0 && !w.isMastered
                    else -> true
                }
            }
        }
        // 2. 搜索过滤：拼写或简短释义包含关键字（不区分大小写）
        if (!keyword.isBlank() && !skipSearchFilter) {
            val q = keyword.lowercase(Locale.getDefault())
            shown = shown.filter { w ->
                w.spell.lowercase(Locale.getDefault()).contains(q) || w.shortDef.lowercase(Locale.getDefault()).contains(q)
            }
        }

        val out = mutableListOf<Row>()
        // With nothing to show and no load in progress, no rows are returned, not even a footer;
        // while loading, building continues so the footer can still appear.
        if (shown.isEmpty() && !footerLoading) return out

        // The footer's paged flag takes showLoadFooter, not pagedMode.
        val foot = Row.LoadFooter(loading = footerLoading, hasMore = hasMore, paged = showLoadFooter)

        if (bookMode && sortMode == "time") {
            // ── 读书模式按时间：所有词放在一个 flat 头下，不按日分组 ──
            if (shown.isNotEmpty()) {
                out += Row.DateHeader("__book__", "", "", shown.size, false, flat = true)
                val vis = limitPreview(shown, bookModeExpanded)
                vis.forEachIndexed { wi, w ->
                    out += Row.Word(w, showStar, isLastInCard = wi == vis.lastIndex)
                }
                val hidden = shown.size - vis.size
                if (hidden > 0) out += Row.MoreHint(hidden)
            }
        } else if (sortMode == "time") {
            // ── 时间顺序：按日期分组，新→旧，每日一个头 ──
            val by = LinkedHashMap<String, MutableList<WordListItem>>()
            for (w in shown) {
                // 收藏模式按收藏时间分组，缺失时退回学习时间，再退回今天
                val end = if (favoritesView) {
                    w.favoriteAt.ifBlank { w.learnedAt.ifBlank { todayIso } }
                } else {
                    w.learnedAt.ifBlank { todayIso }
                }
                // Keeps the first ten characters, the yyyy-MM-dd part of a longer timestamp, so
                // words from the same day share one group.
                val date = end.take(10)
                by.getOrPut(date) { mutableListOf() }.add(w)
            }
            // Keys are ISO dates, so a descending string sort orders them newest first.
            val sorted = by.entries.sortedByDescending { it.key }
            for ((date, dayWords) in sorted) {
                val todayD = LocalDate.parse(todayIso)
                // A key that does not parse as a date is treated as today and labelled
                // accordingly.
                val dateD = try { LocalDate.parse(date.take(10)) } catch (e: Throwable) { todayD }
                // Past dates give a positive count; a future date gives a negative one and falls
                // to the weekday branch.
                val diff = ChronoUnit.DAYS.between(dateD, todayD)
                val sub = dateD.format(DateTimeFormatter.ofPattern("yyyy年M月d日", Locale.CHINA))
                val label = when (diff) {
                    0L -> DayLabel("今天", sub)
                    1L -> DayLabel("昨天", sub)
                    2L -> DayLabel("前天", sub)
                    else -> {
                        // dayOfWeek.value runs 1 (Monday) to 7 (Sunday), so % 7 maps Sunday to 0,
                        // matching the list's first entry.
                        val week = listOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")[dateD.dayOfWeek.value % 7]
                        DayLabel(sub, week)
                    }
                }
                // A collapsed day still reports its full total in the header but adds no word or
                // MoreHint rows.
                val isCollapsed = collapsedDates.contains(date)
                out += Row.DateHeader(date, label.label, label.dateText, dayWords.size, isCollapsed)
                if (!isCollapsed) {
                    // bookModeExpanded also lifts the preview limit here, outside book mode.
                    val vis = limitPreview(dayWords, bookModeExpanded)
                    vis.forEachIndexed { wi, w ->
                        out += Row.Word(w, showStar, isLastInCard = wi == vis.lastIndex)
                    }
                    val hidden = dayWords.size - vis.size
                    if (hidden > 0) out += Row.MoreHint(hidden)
                }
            }
        } else {
            // ── 其他排序：按首字母分组，无首字母归入 #，每段一个字母头 ──
            val sorted = shown.sortedBy { it.spell.lowercase(Locale.getDefault()) }
            val by = LinkedHashMap<String, MutableList<WordListItem>>()
            for (w in sorted) {
                // Uses the raw first character, uppercased; an empty spell goes under "#", and a
                // non-letter first character becomes its own key.
                val key = w.spell.firstOrNull()?.uppercaseChar()?.toString() ?: "#"
                by.getOrPut(key) { mutableListOf() }.add(w)
            }
            // Plain string order puts "#" before "A".
            val keys = by.keys.sorted()
            for (key in keys) {
                val keyWords = by[key] ?: continue
                out += Row.AlphaHeader(key, keyWords.size)
                val vis = limitPreview(keyWords, bookModeExpanded)
                vis.forEachIndexed { wi, w ->
                    out += Row.Word(w, showStar, isLastInCard = wi == vis.lastIndex)
                }
                val hidden = keyWords.size - vis.size
                if (hidden > 0) out += Row.MoreHint(hidden)
            }
        }

        // 分页模式且需要加载脚时追加
        if (pagedMode && showLoadFooter) out += foot
        return out
    }

    /**
     * Returns the list as given when expanded or at most PREVIEW_LIMIT long, otherwise the first
     * six, e.g. 9 words give 6 and the caller adds MoreHint(3).
     */
    fun limitPreview(items: List<WordListItem>, expanded: Boolean): List<WordListItem> =
        if (expanded || items.size <= PREVIEW_LIMIT) items else items.take(PREVIEW_LIMIT)
}
