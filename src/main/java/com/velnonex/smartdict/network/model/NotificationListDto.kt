/*
 * Wrapper holding a list of notifications, which is empty by default.
 */
package com.velnonex.smartdict.network.model

data class NotificationListDto(
    val list: List<NotificationItemDto> = emptyList()
)
