/*
 * Sends a card's favorite toggle to WordRepository; only when that call reports failure does it
 * revert the local flag, show a toast and redraw that pager page.
 */
package com.velnonex.smartdict.word

import com.velnonex.smartdict.baselib.util.ToastUtils
import com.velnonex.smartdict.baselib.util.WordChangeBus
import com.velnonex.smartdict.baselib.util.WordPatch

/** 卡片 ⭐ 切换后台调用；失败回滚本地 favorite + 推送 + Toast + 刷新指定 pager 页.
 */
internal suspend fun WordLearnActivity.applyFavoriteToggle(w: WordView, newValue: Boolean, position: Int) {
    val ok = WordRepository.toggleFavorite(w.wordId, newValue)
    if (!ok) {
        w.isFavorite = !newValue
        // Broadcasts the reverted value rather than newValue, so WordChangeBus subscribers end up
        // matching w.
        WordChangeBus.applyPatch(w.wordId, WordPatch(favorite = w.isFavorite))
        ToastUtils.showToast(this, "收藏失败")
        refreshCard(position)
    }
}
