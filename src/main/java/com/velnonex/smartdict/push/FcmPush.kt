/*
 * Sets up Firebase Cloud Messaging at app start when a Firebase app exists. It creates the buddy
 * channel and the default channel FCM uses for its own notifications, then turns on auto init and
 * logs the registration token. Each step is guarded, so a missing Firebase setup or a failing call
 * only logs a warning.
 */
package com.velnonex.smartdict.push

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.velnonex.smartdict.R

object FcmPush {
    private const val TAG = "FcmPush"
    /** FCM shows its own notifications here (the manifest's default_notification_channel_id). */
    private const val DEFAULT_CHANNEL_ID = "fcm_default_channel"

    fun initialize(context: Application) {
        val appContext = context.applicationContext
        // A failing getApps is treated the same as no apps, so initialize returns without touching
        // channels or messaging.
        if (!kotlin.runCatching { FirebaseApp.getApps(appContext).isNotEmpty() }.getOrDefault(false)) {
            Log.w(TAG, "FirebaseApp not initialized (missing google-services.json?), skip FCM")
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                BuddyPushNotifier.CHANNEL_ID,
                appContext.getString(R.string.buddy_channel_name),
                NotificationManager.IMPORTANCE_HIGH
            ).apply { description = appContext.getString(R.string.buddy_channel_desc) }
            val fcmDefault = NotificationChannel(DEFAULT_CHANNEL_ID, appContext.getString(R.string.fcm_default_channel_name), NotificationManager.IMPORTANCE_DEFAULT)
            val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(channel)
            nm.createNotificationChannel(fcmDefault)
        }

        kotlin.runCatching {
            // Auto init lets FCM create and refresh the token on its own; this method only logs
            // the fetched token.
            FirebaseMessaging.getInstance().isAutoInitEnabled = true
            FirebaseMessaging.getInstance().token.addOnSuccessListener(OnSuccessListener { token -> Log.i(TAG, "FCM token: $token") })
        }.onFailure { error ->
            Log.w(TAG, "enableAndFetchToken error", error)
        }
    }
}
