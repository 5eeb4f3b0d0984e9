package com.velnonex.smartdict.account

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.velnonex.smartdict.R
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.profile.StudyReminderLogout

/**
 * 退出登录（个人页的退出按钮）：确认后清除会话与该用户的缓存，回到登录页；取消则回到个人页。
 */
class LogoutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AlertDialog.Builder(this)
            .setMessage(R.string.logout_confirm)
            .setPositiveButton(R.string.logout) { _, _ -> logout() }
            .setNegativeButton(R.string.cancel) { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .show()
    }

    /**
     * The platform-logout acknowledgement, the reminders and the widget's logged-out state, then
     * IUserService.logout (StudyReminderLogout.performLogout).
     */
    private fun logout() {
        StudyReminderLogout.performLogout(this) {
            // init opens the login screen as a new task and finishes this activity.
            ServiceManager.getService(IUserService::class.java)?.init(this) ?: finish()
        }
    }
}
