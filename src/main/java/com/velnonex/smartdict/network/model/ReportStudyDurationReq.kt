package com.velnonex.smartdict.network.model

/**
 * 学习时长上报请求体。
 */
data class ReportStudyDurationReq(
    val wordId: Int,
    val durationSec: Int,
    /** 上报原因。 */
    val reason: String?,
    /** 学习会话标识。 */
    val sessionKey: String = "",
    /** 幂等键。 */
    val idempotencyKey: String
)
