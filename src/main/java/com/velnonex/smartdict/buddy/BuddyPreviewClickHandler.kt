/*
 * Mode 0 treats the argument as a preview view, logs an invite click and shares that view as a
 * buddy card in the activity's scope. Any other mode reads the argument as a tab name and reloads
 * that tab.
 */
package com.velnonex.smartdict.buddy

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.velnonex.smartdict.baselib.analytics.AnalyticsTracker
import kotlinx.coroutines.launch

class BuddyPreviewClickHandler(private val activity: BuddyActivity, private val mode: Int) :
    Function1<Any, Unit> {
    override fun invoke(arg: Any) {
        when (mode) {
            0 -> {
                val preview = arg as View
                AnalyticsTracker.trackEvent("buddy_invite_click", emptyMap())
                activity.lifecycleScope.launch {
                    activity.shareBuddyCard(preview)
                }
            }
            else -> activity.setCurrentTabAndReload(arg as String)
        }
    }
}
