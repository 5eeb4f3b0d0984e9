/*
 * Delegates entirely to refreshPronEvalVipFlags, as the onResume variant does.
 */
package com.velnonex.smartdict.word

/**
 * onCreate 时刷新会员相关标记。
 */
internal suspend fun WordLearnActivity.refreshVipFlagsOnCreate() {
    refreshPronEvalVipFlags()
}
