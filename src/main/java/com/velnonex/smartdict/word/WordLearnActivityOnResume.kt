/*
 * Delegates entirely to refreshPronEvalVipFlags, as the onCreate variant does.
 */
package com.velnonex.smartdict.word

/**
 * onResume 时刷新会员相关标记。
 */
internal suspend fun WordLearnActivity.refreshVipFlagsOnResume() {
    refreshPronEvalVipFlags()
}
