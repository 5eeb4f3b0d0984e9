/*
 * Packs six different callbacks into one function type. Kind picks the branch, and both target and
 * value are cast to the types that branch expects, so a mismatched pair throws ClassCastException
 * when invoked. Five branches return Unit; kind 4 returns an updated StudySettingsDto.
 */
package com.velnonex.smartdict.profile

import android.content.Context
import androidx.lifecycle.lifecycleScope
import com.velnonex.smartdict.network.model.NotificationItemDto
import com.velnonex.smartdict.network.model.StudySettingsDto
import com.velnonex.smartdict.storage.PropertyStorage
import kotlinx.coroutines.launch

class ProfileLambda(private val target: Any, private val kind: Int) : (Any?) -> Any? {

    override fun invoke(value: Any?): Any? {
        when (kind) {
            0 -> {
                val activity = target as ProfilePanelActivity
                val item = value as NotificationItemDto
                // Only unread notifications with a positive id reach markNotificationRead. The
                // call runs in the activity's lifecycle scope, so it is cancelled if the activity
                // is destroyed.
                if (!item.isRead && item.id > 0) {
                    activity.lifecycleScope.launch { activity.markNotificationRead(item) }
                }
                return Unit
            }

            1 -> {
                val adapter = target as ProfilePanelActivity.NotificationAdapter
                val position = value as Int?
                ProfilePanelActivity.NotificationAdapter.toggleExpand(adapter, position)
                return Unit
            }

            2 -> {
                val sheet = target as VipBottomSheet
                val plan = value as VipPlan
                // The activity is taken before dismiss, and the plan action is launched in the
                // activity's scope rather than the sheet's, so it outlives the dismissed sheet.
                val activity = sheet.requireActivity()
                sheet.dismiss()
                activity.lifecycleScope.launch { VipBottomSheet.showPlanAction(activity, plan) }
                return Unit
            }

            3 -> {
                val sheet = target as ProfilePanelBottomSheet
                val position = value as Int?
                ProfilePanelBottomSheet.removeFeedbackImage(sheet, position)
                return Unit
            }

            4 -> {
                val source = target as StudySettingsDto
                val settings = value as StudySettingsDto
                // Fields come from value, but the reminder times come from source, e.g. a blank
                // evening time becomes 21:30. (The DTO has no "configured" flag.)
                return settings.copy(
                    reminderMorning = source.reminderMorning.ifBlank { "08:00" },
                    reminderEvening = source.reminderEvening.ifBlank { "21:30" },
                )
            }

            else -> {
                val context = target as Context
                val loggedIn = value as Boolean
                // Only a true value runs the post-login steps: clear the pending logout, mark the
                // reminder as logged in, refresh the widgets and sync them using the application
                // context.
                if (loggedIn) {
                    PlatformLogoutPending.clearPending()
                    PropertyStorage.putBoolean("study_reminder_logged_out", false)
                    StudyReminderWidgetUpdater.refreshWidgets()
                    StudyReminderWidgetSync.syncAfterLogin(context.applicationContext)
                }
                return Unit
            }
        }
    }
}
