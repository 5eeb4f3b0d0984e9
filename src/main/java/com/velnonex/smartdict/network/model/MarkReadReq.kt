/*
 * Request body carrying one id, which defaults to zero if omitted.
 */
package com.velnonex.smartdict.network.model

data class MarkReadReq(val id: Int = 0)
