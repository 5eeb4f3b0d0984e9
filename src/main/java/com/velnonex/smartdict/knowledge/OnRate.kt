/*
 * Stores the rating as a double in the article's record and shows a thanks toast.
 */
package com.velnonex.smartdict.knowledge

import com.velnonex.smartdict.baselib.util.ToastUtils

internal suspend fun KnowledgeDetailActivity.submitRating(value: Int) {
    ArticleRepository.upsertRecord(articleId, rating = value.toDouble())
    ToastUtils.showToast(this, "感谢评分")
}
