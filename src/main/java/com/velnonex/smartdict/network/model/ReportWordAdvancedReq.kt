/*
 * Request body for reporting a word; only wordId has no default.
 */
package com.velnonex.smartdict.network.model

data class ReportWordAdvancedReq(
    val wordId: Int,
    val issueTypes: List<String> = emptyList(),
    val feedbackText: String = "",
    val refetchNow: Boolean = false
)
