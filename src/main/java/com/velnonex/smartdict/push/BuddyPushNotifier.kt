package com.velnonex.smartdict.push

import com.umeng.message.entity.UMessage

object BuddyPushNotifier {
    const val CHANNEL_ID = "buddy_push"
    const val EXTRA_TYPE_BUDDY = "buddy"
    const val DEEPLINK_BUDDIES = "smartdict://buddies"
    const val BUILDER_ID = 1

    /**
     * A type extra of "buddy" or builder_id 1 marks a buddy push.
     */
    fun isBuddyPush(msg: UMessage?): Boolean {
        if (msg == null) return false
        val type = msg.getExtra("type")
        if (type == EXTRA_TYPE_BUDDY) return true
        return msg.builder_id == BUILDER_ID
    }

    /**
     * Gives 0 for a missing, non-numeric or non-positive id. For example, " 42 " gives 42 and "-3"
     * gives 0.
     */
    fun getBuddyUserId(msg: UMessage?): Int {
        return msg?.extra?.get("buddyUserId")
            ?.toString()
            ?.trim()
            ?.toIntOrNull()
            ?.takeIf { it > 0 }
            ?: 0
    }

    fun UMessage.getExtra(key: String): String = extra?.get(key)?.toString()?.trim().orEmpty()
}
