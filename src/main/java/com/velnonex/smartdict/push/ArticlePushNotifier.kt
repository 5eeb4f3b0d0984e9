/*
 * Recognises featured-article push messages and posts them as local notifications on their own
 * channel, with the notification id derived from the article id. A tap goes through
 * PushOfflineClickActivity, which dispatches the message to PushClickRouter.
 */
package com.velnonex.smartdict.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.umeng.message.entity.UMessage
import com.velnonex.smartdict.R
import com.velnonex.smartdict.knowledge.ArticlePushDeepLink

object ArticlePushNotifier {
    const val CHANNEL_ID = "article_featured_push"
    private const val NOTIFICATION_ID_BASE = 83000
    const val BUILDER_ID = 2

    fun isArticleFeaturedPush(msg: UMessage?): Boolean {
        if (msg == null) return false
        val type = msg.getExtra("type")
        // A type of exactly article_featured wins. Any other type still falls to the builder id
        // check, so builder id 2 alone is enough.
        if (type == "article_featured") return true
        return msg.builder_id == BUILDER_ID
    }

    /**
     * A missing key or a null extras map gives an empty string, and values are trimmed.
     */
    fun UMessage.getExtra(key: String): String = extra?.get(key)?.toString()?.trim().orEmpty()

    /** Posts the featured-article notification; one per article, so a repeat replaces it. */
    fun show(context: Context, msg: UMessage) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, context.getString(R.string.article_channel_name), NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = context.getString(R.string.article_channel_desc)
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
        // For example, article 57 gives id 83057.
        val notificationId = NOTIFICATION_ID_BASE + ArticlePushDeepLink.parseArticleIdFromMap(msg.extra)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(msg.title)
            .setContentText(msg.text)
            .setContentIntent(PushOfflineClickActivity.clickIntent(context, msg, CHANNEL_ID, notificationId))
            .setAutoCancel(true)
            .build()
        // Posting with the channel id as tag keeps this notification apart from one with the same
        // number posted without a tag.
        NotificationManagerCompat.from(context).notify(CHANNEL_ID, notificationId, notification)
    }
}
