/*
 * Unlock result: optional advanced content, locked and empty flags, and quota used against a limit
 * of 10 by default.
 */
package com.velnonex.smartdict.network.model

data class UnlockAdvancedResp(
    val advanced: WordAdvancedDto? = null,
    val advancedLocked: Boolean = false,
    val advancedEmpty: Boolean = false,
    val advancedQuotaUsed: Int = 0,
    val advancedQuotaLimit: Int = 10,
)
