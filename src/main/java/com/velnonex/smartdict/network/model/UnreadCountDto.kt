/*
 * Holds a single unread count, which is zero by default.
 */
package com.velnonex.smartdict.network.model

data class UnreadCountDto(
    val count: Int = 0,
)
