/*
 * One page of buddy records; by default an empty first page with page size 50.
 */
package com.velnonex.smartdict.network.model

data class BuddyListDto(
    val list: List<BuddyRecordDto> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    val pageSize: Int = 50
)
