/*
 * Holds two string fields, each defaulting to an empty string rather than null.
 */
package com.velnonex.smartdict.network.model

data class AdvancedPieceDto(
    val en: String = "",
    val zh: String = "",
)
