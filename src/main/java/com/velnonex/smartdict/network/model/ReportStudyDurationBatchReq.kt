package com.velnonex.smartdict.network.model

/**
 * 批量上报学习时长的请求体。
 *
 * @property items 时长事件列表。
 */
data class ReportStudyDurationBatchReq(
    val items: List<ReportStudyDurationReq>
)
