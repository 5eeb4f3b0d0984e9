/*
 * Groups pieces with derive text; pieces defaults to empty, and only related may be null.
 */
package com.velnonex.smartdict.network.model

data class AdvancedRootDto(
    val pieces: List<AdvancedPieceDto> = emptyList(),
    val derive: String = "",
    val related: String? = null,
)
