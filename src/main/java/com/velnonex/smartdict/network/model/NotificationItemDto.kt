/*
 * Notification record in which every field has a default.
 */
package com.velnonex.smartdict.network.model

data class NotificationItemDto(
    val id: Int = 0,
    val type: String = "",
    val title: String = "",
    val content: String = "",
    val isRead: Boolean = false,
    val timeLabel: String = ""
) {
    /**
     * Returns a copy with isRead set to true and leaves this instance unchanged.
     */
    fun markAsRead() = copy(isRead = true)
}
