package com.velnonex.smartdict.push

import com.umeng.message.entity.UMessage

object ArticlePushNotifier {
    const val CHANNEL_ID = "article_featured_push"
    private const val NOTIFICATION_ID_BASE = 83000
    const val BUILDER_ID = 2

    /**
     * A type extra of "article_featured" matches, and builder_id 2 also matches without it.
     */
    fun isArticleFeaturedPush(msg: UMessage?): Boolean {
        if (msg == null) return false
        val type = msg.getExtra("type")
        if (type == "article_featured") return true
        return msg.builder_id == BUILDER_ID
    }

    /**
     * A missing extras map or key gives an empty string, never null.
     */
    fun UMessage.getExtra(key: String): String = extra?.get(key)?.toString()?.trim().orEmpty()
}
