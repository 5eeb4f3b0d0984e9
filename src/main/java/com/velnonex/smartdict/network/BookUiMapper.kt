/*
 * Turns network book data into view models for display. toActiveBookView builds the current-book
 * card from a CurrentPlatformBookDto, filling progress, labels and cover text with fallbacks. Row
 * views are grouped by cover text through groupByCover. overlapNote and formatPercent supply
 * labels, and normalizeCover keeps themes within the cover- prefix.
 */
package com.velnonex.smartdict.network

import com.velnonex.smartdict.network.model.CurrentPlatformBookDto
import java.util.Locale

object BookUiMapper {
    private const val COVER_FALLBACK = "cover-violet"

    /**
     * toActiveBookView sets hasBook true only for a DTO with a non-blank book code, and it leaves
     * bookId at 0, so withBookId attaches the id later.
     */
    data class ActiveBookView(
        val bookId: Int = 0,
        val bookCode: String = "",
        val name: String = "",
        val subtitle: String = "",
        val total: Int = 0,
        val learned: Int = 0,
        val percent: Float = 0f,
        val percentLabel: String = "0%",
        val cover: String = COVER_FALLBACK,
        val coverMain: String = "",
        val coverSub: String = "",
        val hasBook: Boolean = false,
    ) {
        fun withBookId(bookId: Int): ActiveBookView = copy(bookId = bookId)
    }

    data class BookRowView(
        val id: Int = 0,
        val code: String = "",
        val name: String = "",
        val total: Int = 0,
        val cover: String = COVER_FALLBACK,
        val coverMain: String = "",
        val coverSub: String = "",
        val percentLabel: String = "0%",
        val statusLabel: String = "未开始",
        val isCurrent: Boolean = false,
        val progressPercent: Int = 0,
        val showProgress: Boolean = false,
        val overlapHint: String = "",
    )

    data class BookGroupView(
        val coverMain: String,
        val books: List<BookRowView>,
    )

    data class SystemHalfCard(
        val code: String = "",
        val name: String = "",
        val wordCount: Int = 0,
        val kind: String = "",
    )

    /**
     * Gives a note only for a not-started book whose overlap count is positive, e.g. count 12;
     * count 0 or any other status gives an empty string.
     */
    fun overlapNote(overlappedCount: Int, status: String): String =
        if (status == "not-started" && overlappedCount > 0) {
            "已学 $overlappedCount 词，数据来自其他词书重复单词"
        } else {
            ""
        }

    fun formatPercent(progress: Double): String {
        // Infinite, NaN, zero and negative inputs all become 0%.
        if (progress.isInfinite() || progress.isNaN() || progress <= 0.0) return "0%"
        // Uses a root locale so the decimal mark is a dot, then strips trailing zeros and a bare
        // dot: 0.4567 gives 45.7%, and 0.5 gives 50.0, then 50%.
        return "${String.format(Locale.ROOT, "%.1f", progress * 100).trimEnd('0').trimEnd('.')}%"
    }

    /**
     * Keeps first-seen cover order and the input order within each group; blank cover text shares
     * one key, and rows keep their untrimmed coverMain.
     */
    fun groupByCover(books: List<BookRowView>): List<BookGroupView> =
        books.groupBy { it.coverMain.trim().ifBlank { "其他" } }
            .map { (coverMain, groupBooks) ->
                BookGroupView(coverMain = coverMain, books = groupBooks)
            }

    fun toActiveBookView(dto: CurrentPlatformBookDto?): ActiveBookView {
        if (dto == null || dto.bookCode.isBlank()) {
            return ActiveBookView(
                name = "暂未选择词书",
                subtitle = "去词书页选一本开始吧",
            )
        }
        val learned = dto.masteredCount
        val total = dto.total
        // Server progress wins when positive; otherwise learned over total is used, e.g. 30 of 120
        // gives 0.25, and a zero total gives 0 rather than dividing by zero.
        val progress = when {
            dto.progress > 0.0 -> dto.progress.toFloat()
            total > 0 -> learned.toFloat() / total.toFloat()
            else -> 0f
        }
        val coverMain = dto.coverMain.ifBlank {
            // Example: book code cet4core gives CET4.
            dto.bookCode.take(4).uppercase()
        }
        // percent is the fraction scaled to 0–100 and capped at 100.
        return ActiveBookView(
            bookId = 0,
            bookCode = dto.bookCode,
            name = dto.name.ifBlank { dto.bookCode },
            subtitle = dto.subtitle,
            total = total,
            learned = learned,
            percent = minOf(100f, progress * 100f),
            percentLabel = formatPercent(progress.toDouble()),
            cover = normalizeCover(dto.coverTheme),
            coverMain = coverMain,
            coverSub = dto.coverSub,
            hasBook = true,
        )
    }

    /**
     * Null, blank or unprefixed themes fall back to COVER_FALLBACK.
     */
    fun normalizeCover(theme: String?): String =
        if (theme.isNullOrBlank() || !theme.startsWith("cover-")) COVER_FALLBACK else theme
}
