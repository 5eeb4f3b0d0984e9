/*
 * Small checks and a dialog used around the study reminder: whether a user is logged in, whether
 * the app may show notifications, and a time picker seeded from a stored "HH:mm" string.
 */
package com.velnonex.smartdict.profile

import android.Manifest
import android.app.Activity
import android.app.TimePickerDialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.velnonex.smartdict.account.IUserService
import com.velnonex.smartdict.baselib.ServiceManager

object StudyReminderHelper {

    /**
     * False when no IUserService is registered, because the null-safe call gives null and null ==
     * true is false.
     */
    fun isUserLoggedIn(): Boolean = ServiceManager.getService(IUserService::class.java)?.isLoggedIn == true

    fun areNotificationsEnabled(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    /** Android 13+ also needs the POST_NOTIFICATIONS grant. */
    fun canPostNotifications(context: Context): Boolean {
        // Below Android 13 there is no runtime permission to check, so only the app-level
        // notification switch decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return false
        return areNotificationsEnabled(context)
    }

    /** A 24-hour picker starting at [time] ("HH:mm"). */
    fun showTimePicker(activity: Activity, time: String, onPicked: (Int, Int) -> Unit) {
        // The parsed hour and minute seed the dialog, and the callback receives the picked values
        // unchanged.
        val (h, m) = StudyReminderScheduler.parseTime(time)
        TimePickerDialog(activity, { _, hour, minute -> onPicked(hour, minute) }, h, m, true).show()
    }
}
