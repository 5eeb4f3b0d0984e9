/*
 * Records a spelling attempt through WordRepository, applies the returned study record, then
 * stores and broadcasts the word's updated encounter count.
 */
package com.velnonex.smartdict.word

import com.velnonex.smartdict.baselib.util.WordChangeBus
import com.velnonex.smartdict.baselib.util.WordPatch

/** 记录一次拼写结果；encounterCount 优先取后端返回值，否则本地 +1（至少为 1），
 *  并通过 WordChangeBus 推送新的 encounterCount.
 */
internal suspend fun WordLearnActivity.applySpellResult(w: WordView, correct: Boolean) {
    val result = if (correct) "correct" else "wrong"
    val dto = WordRepository.recordStudy(
        wordId = w.wordId,
        result = result,
        bookCode = bookCode,
        sortOrder = w.sortOrder,
        reviewMode = isReviewMode,
    )
    applyStudyRecord(w.wordId, dto)
    // With no server count, a local 4 becomes 5; a server value of 0 is raised to 1, so the count
    // never drops below one.
    w.encounterCount = (dto?.record?.encounterCount ?: (w.encounterCount + 1)).coerceAtLeast(1)
    WordChangeBus.applyPatch(w.wordId, WordPatch(encounterCount = w.encounterCount))
}
