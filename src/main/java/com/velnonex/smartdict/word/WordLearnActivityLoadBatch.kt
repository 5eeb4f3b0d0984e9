/*
 * Loads one batch of words and merges it into the pager according to mode: review mode reads the
 * review queue, and otherwise the book is read from startSortOrder. INITIAL replaces the list and
 * resets the position, PREFETCH appends silently, and APPEND_NAVIGATE appends and then moves to
 * the first new word. Failed and empty fetches are reported per mode, and PREFETCH stays quiet in
 * both cases. The finally block clears the loading-more state on every exit, including early
 * returns and exceptions.
 */
package com.velnonex.smartdict.word

import android.view.View
import com.velnonex.smartdict.R
import com.velnonex.smartdict.baselib.util.ToastUtils
import com.velnonex.smartdict.word.WordLearnActivity.Companion.BatchLoadMode

internal suspend fun WordLearnActivity.fetchBatch(startSortOrder: Int?, mode: BatchLoadMode) {
    try {
        val batch = if (isReviewMode) {
            WordRepository.fetchReviewBatch(limit = WordLearnActivity.REVIEW_BATCH_SIZE)
        } else {
            WordRepository.fetchBatch(bookCode = bookCode, limit = WordLearnActivity.BATCH_SIZE, startSortOrder = startSortOrder)
        }
        // A null batch means the fetch failed; an empty word list is handled separately below.
        if (batch == null) {
            when (mode) {
                BatchLoadMode.INITIAL -> showError(getString(R.string.err_load_failed), "batch_fetch_fail bookCode=$bookCode reviewMode=$isReviewMode")
                BatchLoadMode.PREFETCH -> Unit
                BatchLoadMode.APPEND_NAVIGATE -> {
                    loading.visibility = View.GONE
                    ToastUtils.showToast(this, getString(R.string.err_load_failed))
                }
            }
            return
        }
        if (batch.words.isEmpty()) {
            loading.visibility = View.GONE
            // Only the initial load reveals the learning views here; appends leave them as they
            // are.
            if (mode == BatchLoadMode.INITIAL) {
                pager.visibility = View.VISIBLE
                bottomBar.visibility = View.VISIBLE
                progressTrack.visibility = View.VISIBLE
                progressFill.visibility = View.VISIBLE
                encounter.visibility = View.VISIBLE
            }
            if (mode != BatchLoadMode.PREFETCH) {
                // A non-null startSortOrder means a continuation was requested, so its empty
                // result gets a different toast than an empty result with no start.
                val msg = if (startSortOrder != null) {
                    "本组已完成 \uD83C\uDF89"
                } else {
                    "暂无单词"
                }
                ToastUtils.showToast(this, msg)
            }
            return
        }

        val newItems = batch.words.map { it.toWordView() }
        // The next batch starts after the last word; a non-positive sortOrder keeps the previous one.
        lastSortOrder = newItems.last().sortOrder.takeIf { it > 0 } ?: lastSortOrder
        bookTotal = batch.bookTotal
        bookName = batch.bookName.ifEmpty { bookName }
        toolbar.title = bookName
        learnedToday = batch.learnedToday
        reviewedToday = batch.reviewedToday
        // Review mode never pages further, whatever the server reports.
        hasMore = if (isReviewMode) false else batch.hasMore
        vipActive = batch.vipActive
        autoAdvanceOnSpell = batch.autoAdvanceOnSpell
        showEnDefs = batch.showEnDefs
        advancedQuotaUsed = batch.advancedQuotaUsed
        advancedQuotaLimit = batch.advancedQuotaLimit

        when (mode) {
            BatchLoadMode.INITIAL -> {
                words.clear()
                words.addAll(newItems)
                resetTodayBumps(newItems)
                adapter.setWords(words)
                resetCurrentIndex()
                pager.setCurrentItem(0, false)
                hideError()
            }
            BatchLoadMode.PREFETCH, BatchLoadMode.APPEND_NAVIGATE -> {
                val newIds = newItems.map { it.wordId }
                // This is captured before addAll so it indexes the first appended word; for
                // example, with 20 existing words the first new one lands at 20.
                val firstIndexNew = words.size
                words.addAll(newItems)
                adapter.appendWords(newItems.size, newIds)
                if (mode == BatchLoadMode.APPEND_NAVIGATE) {
                    pager.setCurrentItem(firstIndexNew, true)
                    refreshProgressHeader()
                }
            }
        }
    } finally {
        clearLoadingMore()
    }
}
