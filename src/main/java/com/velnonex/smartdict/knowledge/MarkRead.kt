/*
 * Persists an article as read with its elapsed seconds, then sets local state, broadcasts the
 * article id and refreshes the footer; only manual marks show a toast.
 */
package com.velnonex.smartdict.knowledge

import com.velnonex.smartdict.baselib.util.ArticleReadBus
import com.velnonex.smartdict.baselib.util.ToastUtils

/** Manual or automatic mark as read. */
internal suspend fun KnowledgeDetailActivity.markRead(id: Int, elapsed: Int, isAuto: Boolean) {
    ArticleRepository.upsertRecord(id, readStatus = 1, readDurationSec = elapsed)
    readStatus = true
    ArticleReadBus.markRead(id)
    refreshFooter(false)
    if (!isAuto) ToastUtils.showToast(this, "已标记为已读")
}
