/*
 * Recognises buddy push messages and posts them as high-importance notifications. The buddy user
 * id from the extras keys both the notification id and the request codes of its action intents. A
 * body tap goes through PushOfflineClickActivity to PushClickRouter.
 */
package com.velnonex.smartdict.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.umeng.message.entity.UMessage
import com.velnonex.smartdict.R

object BuddyPushNotifier {
    const val CHANNEL_ID = "buddy_push"
    const val EXTRA_TYPE_BUDDY = "buddy"
    const val DEEPLINK_BUDDIES = "smartdict://buddies"
    const val BUILDER_ID = 1
    private const val NOTIFICATION_ID_BASE = 84000

    fun isBuddyPush(msg: UMessage?): Boolean {
        if (msg == null) return false
        val type = msg.getExtra("type")
        if (type == EXTRA_TYPE_BUDDY) return true
        return msg.builder_id == BUILDER_ID
    }

    /**
     * Returns 0 for a null message, a missing or non-numeric value, or any value of 0 or below.
     * For example, " 42 " gives 42 and "-3" gives 0.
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

    /**
     * Posts the buddy notification, one per buddy, with the actions "study" and "buddies" aimed at
     * BuddyPushActionReceiver, which cancels it by its id.
     */
    fun show(context: Context, msg: UMessage) {
        // Channels exist only from Android O. FcmPush.initialize creates this same channel with
        // the same name, description and importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, context.getString(R.string.buddy_channel_name), NotificationManager.IMPORTANCE_HIGH)
            channel.description = context.getString(R.string.buddy_channel_desc)
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
        // For example, buddy 17 gives 84017; every push without a valid buddy id shares 84000.
        val notificationId = NOTIFICATION_ID_BASE + getBuddyUserId(msg)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(msg.title)
            .setContentText(msg.text)
            .setContentIntent(PushOfflineClickActivity.clickIntent(context, msg, CHANNEL_ID, notificationId))
            .setAutoCancel(true)
            .addAction(0, context.getString(R.string.buddy_push_action_study), action(context, BuddyPushActionReceiver.ACTION_STUDY, notificationId, 1))
            .addAction(0, context.getString(R.string.buddy_push_action_buddies), action(context, BuddyPushActionReceiver.ACTION_BUDDIES, notificationId, 2))
            .build()
        // Unlike the article notifier, this posts without a tag, so the action receiver can cancel
        // it by id alone.
        NotificationManagerCompat.from(context).notify(notificationId, notification)
    }

    private fun action(context: Context, action: String, notificationId: Int, slot: Int): PendingIntent {
        val intent = Intent(context, BuddyPushActionReceiver::class.java)
            .setAction(action)
            .putExtra(BuddyPushActionReceiver.EXTRA_NOTIFICATION_ID, notificationId)
        // Request codes are distinct per notification and button; for example, id 84017 gives
        // 840171 and 840172. FLAG_UPDATE_CURRENT then only refreshes that notification's own
        // extras.
        return PendingIntent.getBroadcast(
            context,
            notificationId * 10 + slot,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}
