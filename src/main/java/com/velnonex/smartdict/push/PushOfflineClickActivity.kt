/*
 * A trampoline activity for notification taps. It lets UmengNotifyClick parse the message from the
 * intent, hands the message to PushClickRouter and then finishes. The dispatched flag ensures that
 * only the first of the SDK callback and the delayed fallback acts.
 */
package com.velnonex.smartdict.push

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.umeng.message.UmengNotifyClick
import com.umeng.message.entity.UMessage

class PushOfflineClickActivity : Activity() {
    private var dispatched = false
    private val notifyClick = object : UmengNotifyClick() {
        override fun onMessage(msg: UMessage) {
            // Dispatch runs on the UI thread, so the dispatched flag is only touched from that
            // thread.
            runOnUiThread { dispatchMessage(msg) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        kotlin.runCatching { notifyClick.onCreate(this, intent) }
            .onFailure { Log.w(TAG, "notifyClick onCreate failed", it) }
        // If no message has been dispatched within 3000 ms, the app is opened without a deep link.
        window.decorView.postDelayed({ if (!isFinishing && !dispatched) dispatchMessage(null) }, FALLBACK_DELAY_MS)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        kotlin.runCatching { notifyClick.onNewIntent(intent) }
            .onFailure { Log.w(TAG, "notifyClick onNewIntent failed", it) }
    }

    fun dispatchMessage(message: UMessage?) {
        if (dispatched || isFinishing) return
        dispatched = true
        kotlin.runCatching {
            // A message the router does not handle, or no message at all, opens the app's launcher
            // activity without a deep link.
            if (message != null && PushClickRouter.route(this, message)) return@runCatching
            PushClickRouter.launchWithDeepLink(this, null)
        }.onFailure { Log.w(TAG, "dispatch failed", it) }
        // finish runs even if dispatch threw, so the activity closes even when routing fails.
        finish()
    }

    companion object {
        private const val TAG = "PushOfflineClick"
        private const val FALLBACK_DELAY_MS = 3000L

        /**
         * The tap on a notification the app posts itself: the message comes back here, as from the
         * vendor channel. The channel id as the action keeps two notifiers' equal ids apart.
         */
        fun clickIntent(context: Context, msg: UMessage, channelId: String, notificationId: Int): PendingIntent =
            PendingIntent.getActivity(
                context,
                notificationId,
                Intent(context, PushOfflineClickActivity::class.java)
                    .setAction(channelId)
                    .putExtra(UmengNotifyClick.EXTRA_BODY, msg.raw.toString())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
    }
}
