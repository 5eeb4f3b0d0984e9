package com.velnonex.smartdict.knowledge

import com.velnonex.smartdict.baselib.util.ToastUtils

private suspend fun KnowledgeDetailActivity.onRate(value: Int) {
    // The value is stored as-is, with no range check here.
    ArticleRepository.upsertRecord(articleId, rating = value.toDouble())
    ToastUtils.showToast(this, "感谢评分")
}
