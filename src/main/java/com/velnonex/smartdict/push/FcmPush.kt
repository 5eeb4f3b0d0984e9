package com.velnonex.smartdict.push

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.huawei.hms.push.w_2
import com.xiaomi.push.service.a0_2
import com.velnonex.smartdict.R
import fcm.TokenSupplier
import h6.h_2
import v5.f_2

object FcmPush {
    private const val TAG = "FcmPush"

    fun initialize(context: Application) {
        val appContext = context.applicationContext
        // An exception from this check counts as false, so all FCM setup is skipped, including
        // channel creation.
        if (!kotlin.runCatching { f_2.b().isNotEmpty() }.getOrDefault(false)) {
            Log.w(TAG, "FirebaseApp not initialized (missing google-services.json?), skip FCM")
            return
        }
        // Notification channels exist only on API 26 and above, so lower versions skip creating
        // them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            h_2.r()
            val channel = a0_2.i(
                appContext.getString(R.string.buddy_channel_name),
                appContext.getString(R.string.buddy_channel_desc)
            )
            w_2.r(appContext.getString(R.string.fcm_default_channel_name), channel)
            val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(channel)
        }

        // Failures while enabling messaging or fetching the token are logged, not thrown, so
        // initialization returns normally.
        kotlin.runCatching {
            FirebaseMessaging.c().i()
            FirebaseMessaging.c().f().h(TokenSupplier(this@FcmPush, appContext))
        }.onFailure { error ->
            Log.w(TAG, "enableAndFetchToken error", error)
        }
    }
}
