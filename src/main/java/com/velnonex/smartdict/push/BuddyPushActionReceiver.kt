package com.velnonex.smartdict.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationManagerCompat
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.buddy.IBuddyService
import com.velnonex.smartdict.storage.PropertyStorage
import com.velnonex.smartdict.word.IWordService

class BuddyPushActionReceiver : BroadcastReceiver() {
    companion object {
        const val ACTION_STUDY = "com.velnonex.smartdict.BUDDY_PUSH_STUDY"
        const val ACTION_BUDDIES = "com.velnonex.smartdict.BUDDY_PUSH_BUDDIES"
        const val EXTRA_NOTIFICATION_ID = "notificationId"
    }

    /**
     * A null intent or null action is ignored, and unknown actions do nothing.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        // 0 means no id was sent, so no notification is cancelled.
        val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0)
        when (action) {
            ACTION_STUDY -> {
                if (notificationId != 0) NotificationManagerCompat.from(context).cancel(notificationId)
                // If no word service is registered, the tap only dismisses the notification. The
                // current book is the one the study reminder keeps; a receiver context needs NEW_TASK.
                ServiceManager.getService(IWordService::class.java)?.openWordBook(
                    NewTaskContext(context.applicationContext),
                    PropertyStorage.getString("study_reminder_active_book_code", ""),
                    PropertyStorage.getString("study_reminder_active_book_name", "")
                )
            }
            ACTION_BUDDIES -> {
                if (notificationId != 0) NotificationManagerCompat.from(context).cancel(notificationId)
                val buddyService = ServiceManager.getService(IBuddyService::class.java)
                if (buddyService != null) {
                    // Passes buddy user id 0, unlike push clicks, which pass the parsed buddy user id.
                    buddyService.launchInviteLink(0, context.applicationContext)
                } else {
                    // Without a buddy service, reopen the app at the buddies deep link. NEW_TASK
                    // is required when starting an activity from a receiver context.
                    context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
                        data = Uri.parse(BuddyPushNotifier.DEEPLINK_BUDDIES)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        context.startActivity(this)
                    }
                }
            }
        }
    }
}

/** Starts activities in a new task, as a context outside any activity must. */
private class NewTaskContext(base: Context) : ContextWrapper(base) {
    override fun startActivity(intent: Intent) {
        super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
