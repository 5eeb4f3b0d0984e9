package com.velnonex.smartdict.network.model

/**
 * 单词学习结果上报请求体。
 */
data class RecordStudyReq(
    val wordId: Int,
    val result: String? = null,
    val bookCode: String? = null,
    val sortOrder: Int? = null,
    val review: Boolean = false
)
