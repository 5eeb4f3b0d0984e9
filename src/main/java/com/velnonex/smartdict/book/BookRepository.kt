/*
 * Loads and assembles the books tab data. It combines the user's word-book summary and the
 * platform book list from the network with a per-user JSON cache in PageCacheStore, keyed by
 * TabCacheKeys.booksTabKey. Network loads run through fetchBooksTabFromNetwork, and every path
 * passes raw DTOs through buildTabData to produce BooksTabData. The cache is written only for a
 * positive userId and is read back when a request fails. The single-book actions are thin wrappers
 * that turn any failure other than cancellation into null or false.
 */
package com.velnonex.smartdict.book

import com.velnonex.smartdict.ServiceFactory
import com.velnonex.smartdict.baselib.UiPreviewConfig
import com.velnonex.smartdict.network.BookUiMapper
import com.velnonex.smartdict.network.PreviewFixtures
import com.velnonex.smartdict.network.api.SmartDictBookApi
import com.velnonex.smartdict.network.api.SmartDictUserBookApi
import com.velnonex.smartdict.network.cache.BooksTabCachePayload
import com.velnonex.smartdict.network.model.BookCodeReq
import com.velnonex.smartdict.network.model.MyWordBooksSummaryDto
import com.velnonex.smartdict.network.model.PlatformBookDetailDto
import com.velnonex.smartdict.network.model.PlatformBookDto
import com.velnonex.smartdict.storage.PageCacheStore
import com.velnonex.smartdict.storage.TabCacheKeys
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlin.coroutines.cancellation.CancellationException

object BookRepository {

    /**
     * Both API clients are created lazily through ServiceFactory on first use, so touching the
     * object does not build them.
     */
    private val userBookApi by lazy { ServiceFactory.createUserBookApi(SmartDictUserBookApi::class.java) }
    private val bookApi by lazy { ServiceFactory.createBookApi(SmartDictBookApi::class.java) }

    /**
     * Pairs the UI-ready data with the exact payload that should be persisted, so callers can show
     * one and save the other from a single fetch.
     */
    data class Fetched(
        val tabData: BooksTabData,
        val cachePayload: BooksTabCachePayload,
    )

    /**
     * Rebuilds a summary DTO from the cached fields so cached and fresh data go through the same
     * buildTabData mapping; returns null for a non-positive userId or a cache miss.
     */
    fun loadCachedBooksTab(userId: Int): BooksTabData? {
        if (userId <= 0) return null
        val cached = PageCacheStore.loadJson(
            BooksTabCachePayload::class.java,
            TabCacheKeys.booksTabKey(userId),
        ) ?: return null
        return buildTabData(
            MyWordBooksSummaryDto(
                currentPlatform = cached.currentPlatform,
                systemBooks = cached.systemBooks,
                reviewDueCount = cached.reviewDueCount,
            ),
            cached.platformBooks,
        )
    }

    /**
     * Tries, in order: fresh network data, then the cache, then preview fixtures when
     * UiPreviewConfig.shouldUseMock() is on, and otherwise null. For userId <= 0, fetched data is
     * dropped and the cache lookup also returns null, so only the mock branch can yield data.
     */
    suspend fun loadBooksTab(userId: Int): BooksTabData? {
        val fetched = fetchBooksTabFromNetwork()
        // Network data is only used (and cached) for a known user.
        if (fetched != null && userId > 0) {
            PageCacheStore.saveJson(fetched.cachePayload, TabCacheKeys.booksTabKey(userId))
            return fetched.tabData
        }
        val cached = loadCachedBooksTab(userId)
        if (cached != null) return cached
        return if (UiPreviewConfig.shouldUseMock()) {
            val previewRows = listOf(
                BookUiMapper.BookRowView(
                    code = "cet6",
                    name = "大学英语六级词汇",
                    total = 4500,
                    coverMain = "CET",
                    coverSub = "6级",
                    percentLabel = "0%",
                    statusLabel = "未开始",
                    progressPercent = 0,
                ),
                BookUiMapper.BookRowView(
                    code = "cet4_core",
                    name = "大学英语四级词汇",
                    total = 3500,
                    coverMain = "CET",
                    coverSub = "4级",
                    percentLabel = "0%",
                    statusLabel = "未开始",
                    progressPercent = 0,
                ),
                BookUiMapper.BookRowView(
                    code = "ielts_core",
                    name = "雅思核心词汇",
                    total = 3200,
                    coverMain = "IELTS",
                    percentLabel = "0%",
                    statusLabel = "未开始",
                    progressPercent = 0,
                ),
                BookUiMapper.BookRowView(
                    code = "toefl_high",
                    name = "托福高频词汇",
                    total = 2800,
                    coverMain = "TOEFL",
                    percentLabel = "0%",
                    statusLabel = "未开始",
                    progressPercent = 0,
                ),
            )
            BooksTabData(
                activeBook = PreviewFixtures.activeBookView(),
                bookGroups = BookUiMapper.groupByCover(previewRows),
                systemHalfCards = listOf(
                    BookUiMapper.SystemHalfCard("__mistake__", "易错词", 23, "mistake"),
                    BookUiMapper.SystemHalfCard("__favorite__", "我的收藏", 56, "favorite"),
                ),
            )
        } else {
            null
        }
    }

    /**
     * Refreshes only the summary (current book, system books, review count) and reuses the
     * platform book list from the cache. If nothing is cached, the tab has no book rows. If the
     * summary call fails, it falls back to the cached tab unchanged.
     */
    suspend fun refreshBooksProgress(userId: Int): BooksTabData? {
        val summary = runCatching {
            userBookApi.myWordBooks().takeIf { it.isSuccess }?.data
        }.onFailure { if (it is CancellationException) throw it }
            .getOrNull() ?: return loadCachedBooksTab(userId)

        val cachedPayload = if (userId > 0) {
            PageCacheStore.loadJson(BooksTabCachePayload::class.java, TabCacheKeys.booksTabKey(userId))
        } else {
            null
        }
        val booksFromCache = cachedPayload?.platformBooks.orEmpty()
        val data = buildTabData(summary, booksFromCache)
        if (userId > 0) {
            // Rewrites the payload with the fresh summary, the unchanged cached book list and a
            // new cachedAt time.
            PageCacheStore.saveJson(
                BooksTabCachePayload(
                    currentPlatform = summary.currentPlatform,
                    systemBooks = summary.systemBooks.orEmpty(),
                    platformBooks = booksFromCache,
                    reviewDueCount = summary.reviewDueCount,
                    cachedAt = System.currentTimeMillis(),
                ),
                TabCacheKeys.booksTabKey(userId),
            )
        }
        return data
    }

    /**
     * Each wrapper rethrows CancellationException so coroutine cancellation still propagates,
     * while any other error becomes null or false.
     */
    suspend fun loadBookDetail(bookCode: String): PlatformBookDetailDto? =
        runCatching {
            bookApi.getPlatformBookDetail(bookCode).takeIf { it.isSuccess }?.data
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()

    suspend fun resetBookProgress(bookCode: String): Boolean =
        runCatching {
            userBookApi.resetPlatformBookProgress(BookCodeReq(bookCode)).isSuccess
        }.onFailure { if (it is CancellationException) throw it }.getOrDefault(false)

    suspend fun stopCurrentBook(bookCode: String): Boolean =
        runCatching {
            userBookApi.stopCurrentPlatformBook(BookCodeReq(bookCode)).isSuccess
        }.onFailure { if (it is CancellationException) throw it }.getOrDefault(false)

    suspend fun setCurrentBook(bookCode: String): Boolean =
        runCatching {
            userBookApi.setCurrentPlatformBook(BookCodeReq(bookCode)).isSuccess
        }.onFailure { if (it is CancellationException) throw it }.getOrDefault(false)

    /**
     * Returns the name of the user's current platform book only when it differs from bookCode. It
     * falls back to that book's code if the name is null, and returns null when there is no
     * current book, when it is the same book, or when the request fails.
     */
    suspend fun otherCurrentBookName(bookCode: String): String? =
        runCatching {
            val summary = userBookApi.myWordBooks().takeIf { it.isSuccess }?.data
            val current = summary?.currentPlatform
            val currentCode = current?.bookCode.orEmpty()
            if (currentCode.isBlank() || currentCode == bookCode) null
            else current?.name ?: currentCode
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()

    /**
     * Runs the summary and platform-list requests concurrently in one coroutineScope. The summary
     * is required, and a null summary makes the whole result null. A failed list call degrades to
     * an empty list.
     */
    private suspend fun fetchBooksTabFromNetwork(): Fetched? = runCatching {
        coroutineScope {
            val summaryDeferred = async {
                runCatching {
                    userBookApi.myWordBooks().takeIf { it.isSuccess }?.data
                }.onFailure { if (it is CancellationException) throw it }.getOrNull()
            }
            val platformDeferred = async {
                runCatching {
                    // Only the first page of at most 50 books is requested, so any books beyond
                    // that never reach the tab or the cache.
                    bookApi.list(page = 1, pageSize = 50).takeIf { it.isSuccess }?.data?.list
                }.onFailure { if (it is CancellationException) throw it }.getOrNull().orEmpty()
            }
            val summary = summaryDeferred.await() ?: return@coroutineScope null
            val platformBooks = platformDeferred.await()
            val data = buildTabData(summary, platformBooks)
            Fetched(
                tabData = data,
                cachePayload = BooksTabCachePayload(
                    currentPlatform = summary.currentPlatform,
                    systemBooks = summary.systemBooks.orEmpty(),
                    platformBooks = platformBooks,
                    reviewDueCount = summary.reviewDueCount,
                    cachedAt = System.currentTimeMillis(),
                ),
            )
        }
    }.onFailure { if (it is CancellationException) throw it }.getOrNull()

    /**
     * Maps the DTOs into view models. It resolves the active book, builds one row per other
     * platform book, builds the system cards and groups the rows by cover.
     */
    private fun buildTabData(
        summary: MyWordBooksSummaryDto,
        platformBooks: List<PlatformBookDto>,
    ): BooksTabData {
        val active = BookUiMapper.toActiveBookView(summary.currentPlatform)
        // The active book's id comes from matching its code in the platform list; it becomes 0
        // when the list is empty or lacks that code.
        val matched = platformBooks.firstOrNull { it.code == active.bookCode }
        val activeWithId = active.withBookId(matched?.id ?: 0)

        // Books with a blank code and the active book are left out, so the active book appears
        // only in activeBook.
        val starterRows = platformBooks
            .filter { it.code.isNotBlank() && it.code != active.bookCode }
            .map { b ->
                val status = when (b.status) {
                    "learning", "stopped", "completed" -> b.status
                    else -> "not-started"
                }
                // Out-of-range percents are clamped. For example, 142.5 becomes 100, giving a
                // formatPercent(1.0) label and progressPercent 100. Because toInt truncates, 37.9
                // gives a progressPercent of 37.
                val pct = b.percent.coerceIn(0.0, 100.0)
                // Any status other than learning, stopped or completed is treated as not-started,
                // which hides the progress bar.
                BookUiMapper.BookRowView(
                    id = b.id,
                    code = b.code,
                    name = b.name,
                    total = b.total,
                    cover = b.cover.ifBlank { b.coverTheme }.let { BookUiMapper.normalizeCover(it) },
                    coverMain = b.coverMain.takeIf { it.isNotBlank() } ?: b.code.takeLast(5).uppercase(),
                    coverSub = b.coverSub,
                    percentLabel = BookUiMapper.formatPercent(pct / 100.0),
                    statusLabel = when (status) {
                        "learning" -> "学习中"
                        "stopped" -> "已结束"
                        "completed" -> "已完成"
                        else -> "未开始"
                    },
                    isCurrent = b.isCurrent,
                    progressPercent = pct.toInt(),
                    showProgress = status == "learning" || status == "stopped" || status == "completed",
                    overlapHint = BookUiMapper.overlapNote(b.learned, status),
                )
            }

        // The mistake card is listed before the favorite card.
        val systemRows = summary.systemBooks.orEmpty().map { s ->
            val isMistake = s.code == "__mistake__" || s.bookType == "system_mistake"
            // Any system book not identified as the mistake book is labelled as a favorite.
            // sortedBy is stable, so cards of the same kind keep their server order.
            BookUiMapper.SystemHalfCard(
                code = s.code,
                name = if (isMistake) "易错词" else "我的收藏",
                wordCount = s.wordCount,
                kind = if (isMistake) "mistake" else "favorite",
            )
        }.sortedBy { if (it.kind == "mistake") 0 else 1 }

        return BooksTabData(
            activeBook = activeWithId,
            bookGroups = BookUiMapper.groupByCover(starterRows),
            systemHalfCards = systemRows,
            reviewDueCount = summary.reviewDueCount,
        )
    }
}
