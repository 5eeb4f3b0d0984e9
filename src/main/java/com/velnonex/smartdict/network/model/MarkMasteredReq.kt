/*
 * Request body naming a word by id, with optional nullable extras.
 */
package com.velnonex.smartdict.network.model

data class MarkMasteredReq(
    val wordId: Int,
    val value: Boolean? = null,
    val bookCode: String? = null,
    val sortOrder: Int? = null
)
