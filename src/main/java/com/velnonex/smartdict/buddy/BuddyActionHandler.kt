/*
 * Forwards a buddy action and id to the activity's onAction, and logs an analytics event first
 * when the action is accept.
 */
package com.velnonex.smartdict.buddy

import androidx.lifecycle.lifecycleScope
import com.velnonex.smartdict.baselib.analytics.AnalyticsTracker
import kotlinx.coroutines.launch

class BuddyActionHandler(private val activity: BuddyActivity) : Function2<String, Int, Unit> {
    override fun invoke(action: String, buddyId: Int) {
        if (action == "accept") {
            AnalyticsTracker.trackEvent(
                "buddy_accept_click",
                mapOf("buddy_id" to buddyId.toString())
            )
        }
        // This runs in lifecycleScope, so onAction is cancelled if the activity is destroyed.
        activity.lifecycleScope.launch {
            activity.onAction(action, buddyId)
        }
    }
}
