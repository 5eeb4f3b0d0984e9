/*
 * Carries a word id, a flag defaulting to true, and an optional book code and sort order that
 * default to null.
 */
package com.velnonex.smartdict.network

data class MarkMasteredItem(
    val wordId: Int,
    val bookCode: String? = null,
    val sortOrder: Int? = null,
    val value: Boolean = true
)
