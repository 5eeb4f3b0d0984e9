/*
 * Swaps a placeholder entry in words for the fetched full word, records its id in detailLoadedIds
 * and redraws that card; a null fetch or a shifted list drops the result.
 */
package com.velnonex.smartdict.word

/**
 * 把 list 占位 View 替换为 detail 拉到的完整 View。若当前页就是这条，同步刷新进度头部。
 */
internal suspend fun WordLearnActivity.applyListWordDetail(wid: Int, offset: Int) {
    val dto = WordRepository.fetchWordDetail(wid) ?: return
    val current = words.getOrNull(offset)
    if (current?.wordId != wid) return  // offset 处已不是这条词
    words[offset] = dto.word.toWordView()
    detailLoadedIds.add(wid)
    // Session flags and the progress header update only when the loaded word is the page currently
    // shown.
    if (offset == currentIndex) {
        bookCode = dto.bookCode.ifEmpty { bookCode }
        learnedToday = dto.learnedToday
        vipActive = dto.vipActive
        autoAdvanceOnSpell = dto.autoAdvanceOnSpell
        showEnDefs = dto.showEnDefs
        advancedQuotaUsed = dto.advancedQuotaUsed
        advancedQuotaLimit = dto.advancedQuotaLimit
        refreshProgressHeader()
    }
    // 刷新该页卡片
    refreshCard(offset)
}
