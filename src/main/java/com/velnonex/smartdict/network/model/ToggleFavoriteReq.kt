/*
 * Favorite toggle for one word; value is optional and null by default.
 */
package com.velnonex.smartdict.network.model

data class ToggleFavoriteReq(
    val wordId: Int,
    val value: Boolean? = null
)
