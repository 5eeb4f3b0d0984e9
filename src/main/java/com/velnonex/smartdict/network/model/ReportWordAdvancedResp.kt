package com.velnonex.smartdict.network.model

/** advanced 为可选的重生结果。 */
data class ReportWordAdvancedResp(
    val advanced: WordAdvancedDto? = null
)
