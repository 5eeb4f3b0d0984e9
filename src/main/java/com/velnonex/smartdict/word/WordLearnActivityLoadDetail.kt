/*
 * Fetches one word's detail and rebuilds the screen as a one-word session from the response; a
 * null response only shows an error and changes no state.
 */
package com.velnonex.smartdict.word

import com.velnonex.smartdict.R

/**
 * 拉 detail 填充单个词。失败交给 [showError]。
 */
internal suspend fun WordLearnActivity.applyWordDetail(wordId: Int) {
    val dto = WordRepository.fetchWordDetail(wordId)
    if (dto == null) {
        showError(getString(R.string.error_word_detail_fetch), "word_detail_fetch_fail wordId=$wordId")
        return
    }
    // Empty strings in the response keep the current book code and name, and a non-empty
    // titleOverride keeps the name unchanged.
    bookCode = dto.bookCode.ifEmpty { bookCode }
    if (titleOverride.isEmpty()) bookName = dto.bookName.ifEmpty { bookName }
    toolbar.title = bookName
    // A total of one and hasMore false match the single entry put into words below.
    bookTotal = 1
    learnedToday = dto.learnedToday
    reviewedToday = dto.reviewedToday
    hasMore = false
    vipActive = dto.vipActive
    autoAdvanceOnSpell = dto.autoAdvanceOnSpell
    showEnDefs = dto.showEnDefs
    advancedQuotaUsed = dto.advancedQuotaUsed
    advancedQuotaLimit = dto.advancedQuotaLimit
    words.clear()
    words += dto.word.toWordView()
    resetTodayBumps(words)
    adapter.setWords(words)
    resetCurrentIndex()
    pager.setCurrentItem(0, false)
    hideError()
}
