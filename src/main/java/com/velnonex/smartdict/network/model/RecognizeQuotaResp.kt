/*
 * Response holding the recognition quota: VIP flag and used, limit, remaining counts, each
 * defaulting to false or zero.
 */
package com.velnonex.smartdict.network.model

data class RecognizeQuotaResp(
    val vipActive: Boolean = false,
    val quotaUsed: Int = 0,
    val quotaLimit: Int = 0,
    val quotaRemaining: Int = 0
)
