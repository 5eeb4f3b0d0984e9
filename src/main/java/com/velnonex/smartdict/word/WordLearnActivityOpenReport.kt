/*
 * Submits a report on a word's advanced content; a null response shows a failure toast, and the
 * page changes only when a refetch was requested and returned advanced data.
 */
package com.velnonex.smartdict.word

import com.velnonex.smartdict.R
import com.velnonex.smartdict.baselib.util.ToastUtils

/** 提交单词报告；refetch=true 且返回 advanced 时写回该页单词并刷新页 */
internal suspend fun WordLearnActivity.applyReportResult(
    w: WordView, issues: List<String>, text: String, refetch: Boolean, position: Int,
) {
    val resp = WordRepository.reportWordAdvanced(w.wordId, issues, text, refetch)
    if (resp == null) { ToastUtils.showToast(this, "提交失败"); return }
    if (refetch && resp.advanced != null) {
        val idx = position
        // Stores a copy with advancedLocked cleared at that page, so the redrawn card shows the
        // returned content.
        words[idx] = w.copy(advanced = resp.advanced, advancedLocked = false)
        refreshCard(idx)
        ToastUtils.showToast(this, getString(R.string.report_word_advanced_already_updated))
    }
}
