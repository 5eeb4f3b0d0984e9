/*
 * Wrapper holding a list of payment history entries, empty by default.
 */
package com.velnonex.smartdict.network.model

data class PayHistoryListDto(
    val list: List<PayHistoryItemDto> = emptyList()
)
