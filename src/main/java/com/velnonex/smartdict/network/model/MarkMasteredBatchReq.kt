/*
 * Batches MarkMasteredReq items into one request body; items has no default.
 */
package com.velnonex.smartdict.network.model

data class MarkMasteredBatchReq(
    val items: List<MarkMasteredReq>
)
