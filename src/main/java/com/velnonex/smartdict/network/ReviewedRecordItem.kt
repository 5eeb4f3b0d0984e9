/*
 * Data holder pairing a word id with an optional book code and sort order.
 */
package com.velnonex.smartdict.network

data class ReviewedRecordItem(
    val wordId: Int,
    val bookCode: String? = null,
    val sortOrder: Int? = null
)
